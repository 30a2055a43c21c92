/*
 * Robolectric test of the ride chat. It opens the chat for a freshly requested ride, sends a
 * message and checks the server received exactly that one. It then has the driver reply and waits
 * for the reply to appear in the list.
 */
package com.alsalia.passageiro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChatTest extends TesteBase {

    @Test
    public void mensagemChegaAoMotoristaERespostaApareceVaziaNaoVai() throws Exception {
        int corridaId = pedirCorrida();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
            .putExtra("corrida_id", corridaId);
        ChatActivity tela = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        EditText mensagem = tela.findViewById(R.id.edtMensagem);
        ListView lista = tela.findViewById(R.id.listMensagens);

        mensagem.setText("   ");
        tela.findViewById(R.id.btnEnviar).performClick();
        mensagem.setText("Estou na portaria");
        tela.findViewById(R.id.btnEnviar).performClick();
        // A send clears the field, so an empty field shows the second message went out.
        esperar(() -> mensagem.getText().length() == 0);
        // Exactly one stored message proves the whitespace-only text was not sent.
        assertEquals(1, servidor.mensagens(corridaId).length());
        assertEquals("Estou na portaria", servidor.mensagens(corridaId).getJSONObject(0).getString("mensagem"));

        servidor.escreverNoChat(corridaId, "Chego em 2 minutos");
        // The driver's reply comes with no user action, so time is moved forward for the screen to
        // pick it up.
        passar(2);
        esperar(() -> lista.getAdapter().getCount() == 2);
        // List items are maps with remetente and mensagem keys; item 0 is the passenger's own
        // message.
        Map<?, ?> resposta = (Map<?, ?>) lista.getAdapter().getItem(1);
        assertEquals("motorista", resposta.get("remetente"));
        assertEquals("Chego em 2 minutos", resposta.get("mensagem"));
    }
}
