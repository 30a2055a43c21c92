/*
 * Robolectric tests for the main panel: driver markers on the map, the current location feeding
 * the ride request, the menu buttons, and the update dialog. abrir logs in, grants both location
 * permissions and starts the activity, so every test begins with a session. Asynchronous results
 * are awaited with esperar. Where the screen refreshes on its own or waits for a location fix,
 * time is moved forward with passar.
 */
package com.alsalia.passageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PainelTest extends TesteBase {

    private PainelActivity abrir() {
        entrar();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(PainelActivity.class).setup().get();
    }

    /**
     * Counts only Marker overlays, so other overlays on the map do not change the result.
     */
    private static long marcadores(PainelActivity tela) {
        return ((MapView) tela.findViewById(R.id.mapView)).getOverlays().stream().filter(o -> o instanceof Marker).count();
    }

    @Test
    public void motoristasOnlineViramMarcadoresEQuemSaiSome() throws Exception {
        int joao = servidor.colocarMotoristaOnline("Joao", "11900000001", "carro", "ABC1D23", -23.566, -46.653);
        servidor.colocarMotoristaOnline("Pedro", "11900000002", "moto", "XYZ9K87", -23.564, -46.651);
        // A driver with null coordinates is online but cannot be placed, so three drivers give two
        // markers.
        servidor.colocarMotoristaOnline("Sem GPS", "11900000003", "carro", "DEF4G56", null, null);
        PainelActivity tela = abrir();
        assertEquals("Ola, Ana Lima!", ((TextView) tela.findViewById(R.id.txtNomeUsuario)).getText().toString());
        esperar(() -> marcadores(tela) == 2);

        servidor.tirarMotoristaOffline(joao);
        // An offline driver disappears only after the next refresh, so time is moved forward
        // before waiting.
        passar(5);
        esperar(() -> marcadores(tela) == 1);
    }

    @Test
    public void localizacaoPreencheEnderecoEPedirCorridaLevaAOrigem() throws Exception {
        PainelActivity tela = abrir();
        tela.findViewById(R.id.btnPedirCorrida).performClick();
        // Before a location arrives, the request is refused with this toast.
        assertEquals("Aguarde pegar sua localizacao", ShadowToast.getTextOfLatestToast());

        passar(4); // o primeiro fix chega depois de alguns segundos
        Location local = new Location(LocationManager.GPS_PROVIDER);
        // The offset is 0.0001 degrees of latitude, about 11 m, so reverse geocoding still gives
        // the Paulista address.
        local.setLatitude(LAT_PAULISTA + 0.0001);
        local.setLongitude(LNG_PAULISTA);
        local.setAccuracy(5);
        local.setTime(System.currentTimeMillis());
        shadowOf(tela.getSystemService(LocationManager.class)).simulateLocation(local);
        passar(3);
        TextView endereco = tela.findViewById(R.id.txtEndereco);
        // This text comes from reverse geocoding the simulated fix.
        esperar(() -> endereco.getText().toString().equals("Avenida Paulista - Bela Vista, Sao Paulo, 1000"));

        tela.findViewById(R.id.btnPedirCorrida).performClick();
        Intent pedido = shadowOf(tela).getNextStartedActivity();
        assertEquals(PedirCorridaActivity.class.getName(), pedido.getComponent().getClassName());
        assertEquals("Avenida Paulista - Bela Vista, Sao Paulo, 1000", pedido.getStringExtra("origem"));
        // The fix's own coordinates are passed on, not the coordinates of the address.
        assertEquals(LAT_PAULISTA + 0.0001, pedido.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(LNG_PAULISTA, pedido.getDoubleExtra("lng", 0), 1e-9);
    }

    @Test
    public void botoesAbremHistoricoPerfilEPagamento() {
        PainelActivity tela = abrir();
        int[] botoes = {R.id.btnHistorico, R.id.btnPerfil, R.id.btnPagamento};
        Class<?>[] telas = {HistoricoActivity.class, PerfilActivity.class, PagamentoActivity.class};
        // Each click is checked right away. getNextStartedActivity consumes the intent it returns,
        // so each iteration sees only its own.
        for (int i = 0; i < botoes.length; i++) {
            tela.findViewById(botoes[i]).performClick();
            assertEquals(telas[i].getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private AlertDialog esperarDialogo(boolean obrigatoria) throws Exception {
        // Publishes version 2 with a download URL and notes before the panel opens; obrigatoria
        // decides whether the update is mandatory.
        servidor.publicarVersao(2, "2.0", "https://app.rideapp.example/download/passageiro-2.apk", "Chat mais rapido", obrigatoria);
        abrir();
        esperar(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void versaoNovaOfereceAtualizarEBaixaOApk() throws Exception {
        AlertDialog dialogo = esperarDialogo(false);
        assertEquals("ATUALIZAR AGORA", dialogo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("DEPOIS", dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.VISIBLE, dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // Um APK de uma atualizacao anterior ficou em Downloads com o mesmo nome
        File antigo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "alsalia-passageiro.apk");
        // mkdirs is needed because the Downloads folder may not exist yet in the test file system.
        antigo.getParentFile().mkdirs();
        Files.write(antigo.toPath(), new byte[]{1});
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        passar(0);
        Context app = RuntimeEnvironment.getApplication();
        // The first enqueued download is request 0, and its URI must be the published link.
        DownloadManager.Request pedido = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("https://app.rideapp.example/download/passageiro-2.apk", shadowOf(pedido).getUri().toString());
        assertEquals("Download iniciado...", ShadowToast.getTextOfLatestToast());

        // Completion for id 0 is broadcast while the only file on disk is the stale one written
        // above. The test expects the APK not found error.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        esperarToast("Erro: APK nao encontrado");
    }

    @Test
    public void versaoObrigatoriaNaoTemDepoisNemCancela() throws Exception {
        AlertDialog dialogo = esperarDialogo(true);
        // A mandatory update hides DEPOIS, and the dialog cannot be dismissed.
        assertEquals(View.GONE, dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialogo).isCancelable());
    }

    @Test
    public void versaoIgualNaoMostraDialogo() throws Exception {
        abrir();
        passar(1);
        // The sleep lets the background version request finish, and the second passar runs
        // whatever it posted to the main thread before the check.
        Thread.sleep(300);
        passar(1);
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }
}
