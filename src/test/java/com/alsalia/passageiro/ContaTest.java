/*
 * Robolectric tests for the account screens: ride history, profile and wallet. Each test seeds
 * data on servidor, logs in with entrar() and opens the screen. It then waits for the screen's
 * asynchronous load before checking views. The profile test also checks that edits reach the
 * server and come back on a new instance of the screen.
 */
package com.alsalia.passageiro;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Historico, perfil e pagamento. */
public class ContaTest extends TesteBase {

    @Test
    public void historicoListaAsCorridasComACorDeCadaStatus() throws Exception {
        // Three rides are created, oldest first: one concluded, one cancelled, then one still
        // pending.
        servidor.mudarStatus(pedirCorrida(), "concluida");
        servidor.mudarStatus(pedirCorrida(), "cancelada");
        pedirCorrida();
        entrar();
        HistoricoActivity tela = Robolectric.buildActivity(HistoricoActivity.class).setup().get();
        ListView lista = tela.findViewById(R.id.listView);
        esperar(() -> lista.getAdapter() != null);
        assertEquals(3, lista.getAdapter().getCount());

        // The list shows the newest ride first, so the expected order is the reverse of creation:
        // pending in yellow, cancelled in red, concluded in green.
        int[] cores = {R.color.colorYellow, R.color.colorRed, R.color.colorGreen};
        String[] status = {"PENDENTE", "CANCELADA", "CONCLUIDA"};
        for (int i = 0; i < 3; i++) {
            View item = lista.getAdapter().getView(i, null, lista);
            assertEquals(status[i], texto(item, R.id.txtStatus));
            assertEquals(tela.getResources().getColor(cores[i]), ((TextView) item.findViewById(R.id.txtStatus)).getCurrentTextColor());
            assertEquals("De: Avenida Paulista, 1000", texto(item, R.id.txtOrigem));
            // The expected text is built with String.format so its decimal mark matches the
            // default locale.
            assertEquals("R$ " + String.format("%.2f", 16.51), texto(item, R.id.txtValor));
            // Only the length of the date is checked, ten characters, so the test does not depend
            // on the day it runs.
            assertEquals(10, texto(item, R.id.txtData).length());
        }
    }

    @Test
    public void historicoVazioESemSessao() throws Exception {
        HistoricoActivity semSessao = Robolectric.buildActivity(HistoricoActivity.class).setup().get();
        // Read with no waiting: without a session, the error text is set at once.
        assertEquals("Erro: usuario nao logado", texto(semSessao, R.id.txtVazio));

        entrar();
        HistoricoActivity tela = Robolectric.buildActivity(HistoricoActivity.class).setup().get();
        esperar(() -> texto(tela, R.id.txtVazio).equals("Nenhuma corrida encontrada"));
        // With no rides, the list is hidden and only the empty message is shown.
        assertEquals(View.GONE, tela.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void perfilMostraCarteiraEEmailESalvaONovoEmailEOEndereco() throws Exception {
        // Seeds 42.5 in the wallet, which the screen shows as 42.50 in the default locale's
        // format.
        servidor.creditarCarteira(passageiroId, 42.5);
        entrar();
        PerfilActivity tela = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        esperar(() -> texto(tela, R.id.txtCarteira).equals("Carteira: R$ " + String.format("%.2f", 42.5)));
        EditText email = tela.findViewById(R.id.edtEmail);
        assertEquals("ana@exemplo.com", email.getText().toString());

        email.setText("ana.lima@exemplo.com");
        ((EditText) tela.findViewById(R.id.edtEndereco)).setText("Rua Augusta, 500");
        tela.findViewById(R.id.btnSalvar).performClick();
        esperarToast("Perfil atualizado!");
        // Checked on the server's record, not just on the screen.
        assertEquals("ana.lima@exemplo.com", servidor.passageiro(passageiroId).getString("email"));
        assertEquals("Rua Augusta, 500", servidor.passageiro(passageiroId).getString("endereco"));

        PerfilActivity denovo = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        // A new instance must load the saved address from the server, because nothing is carried
        // over from the screen above.
        esperar(() -> texto(denovo, R.id.edtEndereco).equals("Rua Augusta, 500"));
    }

    @Test
    public void pagamentoMostraOSaldoERecargaSegueEmDesenvolvimento() throws Exception {
        servidor.creditarCarteira(passageiroId, 42.5);
        entrar();
        PagamentoActivity tela = Robolectric.buildActivity(PagamentoActivity.class).setup().get();
        esperar(() -> texto(tela, R.id.txtSaldo).equals("Saldo: R$ " + String.format("%.2f", 42.5)));
        tela.findViewById(R.id.btnRecarregar).performClick();
        // Read right after the click, so this toast is shown inside the click itself.
        assertEquals("Recarga via PIX em desenvolvimento", ShadowToast.getTextOfLatestToast());
    }
}
