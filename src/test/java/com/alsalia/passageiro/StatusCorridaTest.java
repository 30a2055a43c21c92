/*
 * Exercises the ride status screen under Robolectric against the in-memory ServidorStub. Each test
 * asks the base class for a pending car ride and opens the screen with that ride's id. It then
 * fires the speech engine's init callback and waits for the first poll to show the pending status.
 * Next it changes the ride or the driver on the server side and advances the main looper's clock
 * so that the screen's periodic query picks the change up. The checks read the screen's texts, map
 * markers, spoken sentences, toasts and whether the activity is finishing.
 */
package com.alsalia.passageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;

import java.util.Collections;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class StatusCorridaTest extends TesteBase {

    /**
     * Set by abrir and read by aceitar and the cancel tests, so every test must call abrir before
     * using it.
     */
    private int corridaId;

    private StatusCorridaActivity abrir() throws Exception {
        corridaId = pedirCorrida();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusCorridaActivity.class)
            .putExtra("corrida_id", corridaId);
        StatusCorridaActivity tela = Robolectric.buildActivity(StatusCorridaActivity.class, intent).setup().get();
        // O motor de voz do aparelho avisa que esta pronto.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Waiting for the first poll means that later steps start from a screen that has already
        // loaded the ride, not from its empty layout.
        esperar(() -> texto(tela, R.id.txtStatus).equals("Status: PENDENTE"));
        return tela;
    }

    /**
     * Each test opens only one screen, so the last instance created is the one that screen speaks
     * through.
     */
    private static ShadowTextToSpeech voz() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void pendenteMostraBuscandoMotorista() throws Exception {
        StatusCorridaActivity tela = abrir();
        assertEquals("Buscando motorista...", texto(tela, R.id.txtMotorista));
        assertEquals(View.GONE, tela.findViewById(R.id.layoutMotoristaInfo).getVisibility());
        // 16.51 is the valor that pedirCorrida stores. String.format uses the JVM's default
        // locale, so the expected decimal separator follows the same locale as the test run.
        assertEquals("Valor: R$ " + String.format("%.2f", 16.51), texto(tela, R.id.txtValor));
    }

    /** Um motorista a 2,2 km da origem aceita, e a proxima consulta o mostra. */
    private int aceitar(StatusCorridaActivity tela) throws Exception {
        int motorista = servidor.colocarMotoristaOnline("Joao Silva", "11900000001", "carro", "ABC1D23", LAT_PAULISTA - 0.02, LNG_PAULISTA);
        servidor.aceitarCorrida(corridaId, motorista);
        // Three seconds of looper time stand in for the interval between polls. The reply then
        // arrives on another thread, which is why the next line pumps the queue until the panel
        // shows.
        passar(3);
        esperar(() -> tela.findViewById(R.id.layoutMotoristaInfo).getVisibility() == View.VISIBLE);
        return motorista;
    }

    @Test
    public void motoristaAceitaAparecemSeusDadosEAVozAvisa() throws Exception {
        StatusCorridaActivity tela = abrir();
        aceitar(tela);
        assertEquals("Motorista: Joao Silva", texto(tela, R.id.txtMotorista));
        assertEquals("Veiculo: carro", texto(tela, R.id.txtVeiculo));
        assertEquals("Placa: ABC1D23", texto(tela, R.id.txtPlaca));
        assertEquals("Avenida Paulista, 1000 -> Rua Augusta, 500", texto(tela, R.id.txtInfoRota));
        assertTrue(((MapView) tela.findViewById(R.id.mapView)).getOverlays().stream()
            .anyMatch(o -> o instanceof Marker && ((Marker) o).getAlpha() == 1 && "Motorista: Joao Silva".equals(((Marker) o).getTitle())));
        assertEquals("Joao Silva aceitou sua corrida e esta a caminho!", voz().getLastSpokenText());
    }

    @Test
    public void motoristaPertoDaOrigemEAvisadoUmaVezSo() throws Exception {
        int motorista = aceitar(abrir());
        String aviso = "O motorista esta chegando! Prepare-se!";
        // At about 2.2 km the driver is still too far away for the arrival warning.
        assertFalse(voz().getSpokenTextList().contains(aviso));

        // 0.002 degree of latitude is roughly 0.22 km from the origin, close enough for the
        // warning.
        servidor.moverMotorista(motorista, LAT_PAULISTA - 0.002, LNG_PAULISTA);
        passar(3);
        esperar(() -> voz().getSpokenTextList().contains(aviso));
        // At about 0.11 km the driver is still near, so this poll must not repeat the warning.
        servidor.moverMotorista(motorista, LAT_PAULISTA - 0.001, LNG_PAULISTA);
        passar(3);
        Thread.sleep(300);
        // The sleep gives the background request time to answer. Idling for zero seconds then runs
        // whatever it posted, without advancing the clock to another poll.
        passar(0);
        assertEquals(1, Collections.frequency(voz().getSpokenTextList(), aviso));
    }

    @Test
    public void concluidaParaAConsultaEViraAvaliar() throws Exception {
        StatusCorridaActivity tela = abrir();
        servidor.mudarStatus(corridaId, "concluida");
        passar(3);
        esperar(() -> texto(tela, R.id.btnCancelar).equals("AVALIAR"));
        assertTrue(voz().getLastSpokenText().startsWith("Voce chegou ao destino!"));

        // Se a consulta continuasse, "cancelada" fecharia a tela.
        servidor.mudarStatus(corridaId, "cancelada");
        passar(3);
        Thread.sleep(300);
        passar(3);
        assertFalse(tela.isFinishing());
        tela.findViewById(R.id.btnCancelar).performClick();
        // Once the ride has ended, the same button opens no rating screen. It only shows this
        // toast.
        assertEquals("Avaliacao em breve", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelarMarcaCanceladaEFechaATela() throws Exception {
        StatusCorridaActivity tela = abrir();
        tela.findViewById(R.id.btnCancelar).performClick();
        esperar(tela::isFinishing);
        // Checks the server's own record, not just the screen, to confirm that the cancel request
        // was actually sent.
        assertEquals("cancelada", servidor.corrida(corridaId).getString("status"));
    }

    @Test
    public void cancelamentoRecusadoMantemATelaComOErro() throws Exception {
        StatusCorridaActivity tela = abrir();
        // The status changes before the click, so the server refuses the cancel with "Corrida ja
        // encerrada". The screen shows that reply with an "Erro: " prefix and stays open.
        servidor.mudarStatus(corridaId, "concluida");
        tela.findViewById(R.id.btnCancelar).performClick();
        esperarToast("Erro: Corrida ja encerrada");
        assertFalse(tela.isFinishing());
    }

    @Test
    public void semCorridaIdFechaComErro() {
        // Built without an Intent extra, so the screen has no ride id and closes itself at once
        // with an error toast.
        StatusCorridaActivity tela = Robolectric.buildActivity(StatusCorridaActivity.class).setup().get();
        assertTrue(tela.isFinishing());
        assertEquals("Erro: corrida nao encontrada", ShadowToast.getTextOfLatestToast());
    }
}
