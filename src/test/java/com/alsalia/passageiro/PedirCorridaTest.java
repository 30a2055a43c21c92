/*
 * Robolectric tests for the ride request screen, opened after login with Avenida Paulista as the
 * origin. They cover a price with surge and confirming a ride, checking the record stored on
 * servidor. They also cover refusal of an empty or unknown destination.
 */
package com.alsalia.passageiro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PedirCorridaTest extends TesteBase {

    private PedirCorridaActivity abrir() {
        entrar();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PedirCorridaActivity.class)
            .putExtra("origem", "Avenida Paulista - Bela Vista, Sao Paulo, 1000")
            .putExtra("lat", LAT_PAULISTA).putExtra("lng", LNG_PAULISTA);
        return Robolectric.buildActivity(PedirCorridaActivity.class, intent).setup().get();
    }

    /**
     * Types the destination and taps Calcular without waiting for the geocoding or the price.
     */
    private static void calcular(PedirCorridaActivity tela, String destino) {
        ((EditText) tela.findViewById(R.id.edtDestino)).setText(destino);
        tela.findViewById(R.id.btnCalcular).performClick();
    }

    @Test
    public void destinoConhecidoMostraDistanciaValorEFatores() throws Exception {
        // This open ride, with no driver online, is what triggers the x1.5 factor checked below.
        pedirCorrida();
        PedirCorridaActivity tela = abrir();
        assertEquals("Origem: Avenida Paulista - Bela Vista, Sao Paulo, 1000", texto(tela, R.id.txtOrigem));
        // The lower-case name must still resolve to the street.
        calcular(tela, "rua augusta");
        esperar(() -> tela.findViewById(R.id.layoutResultado).getVisibility() == View.VISIBLE);
        // The 5.0038 km distance is shown rounded to two decimal places.
        assertEquals("Distancia: " + String.format("%.2f", 5.0) + " km", texto(tela, R.id.txtDistancia));
        // carro: (4,00 + 2,50 x 5,0038 km) x 1,5, pois ha uma corrida aberta e nenhum motorista.
        assertEquals("Valor estimado: R$ " + String.format("%.2f", 24.76), texto(tela, R.id.txtValorEstimado));
        assertEquals("Alta demanda: 1 corrida(s) aberta(s) para 0 motorista(s) (x1.5)", texto(tela, R.id.txtFatoresDinamicos));
    }

    @Test
    public void confirmarAbreStatusEOServidorGuardaACorrida() throws Exception {
        PedirCorridaActivity tela = abrir();
        ((Spinner) tela.findViewById(R.id.spnTipoVeiculo)).setSelection(1);
        ((Spinner) tela.findViewById(R.id.spnFormaPagamento)).setSelection(1);
        calcular(tela, "Rua Augusta");
        esperar(() -> tela.findViewById(R.id.layoutResultado).getVisibility() == View.VISIBLE);
        // No open ride exists in this test, so no surge applies.
        assertEquals("Sem tarifa dinamica", texto(tela, R.id.txtFatoresDinamicos));

        tela.findViewById(R.id.btnConfirmar).performClick();
        esperar(tela::isFinishing);
        Intent status = shadowOf(tela).getNextStartedActivity();
        assertEquals(StatusCorridaActivity.class.getName(), status.getComponent().getClassName());
        JSONObject corrida = servidor.corrida(status.getIntExtra("corrida_id", 0));
        assertEquals("pendente", corrida.getString("status"));
        assertEquals("moto", corrida.getString("tipo_veiculo"));
        assertEquals("pix", corrida.getString("forma_pagamento"));
        assertEquals(passageiroId, corrida.getInt("passageiro_id"));
        // Moto fare with no surge: 3.00 + 1.60 × 5.0038 ≈ 11.006, and the 0.005 tolerance allows
        // the stored value to be rounded to cents.
        assertEquals(3.00 + 1.60 * 5.0038, corrida.getDouble("valor"), 0.005);
        assertEquals(LAT_AUGUSTA, corrida.getDouble("destino_lat"), 1e-9);
    }

    @Test
    public void destinoVazioOuDesconhecidoERecusado() throws Exception {
        PedirCorridaActivity tela = abrir();
        calcular(tela, "  ");
        // The blank text is trimmed to empty and refused before any lookup, so no waiting is
        // needed.
        assertEquals("Digite o destino", ShadowToast.getTextOfLatestToast());
        calcular(tela, "Rua que nao existe");
        esperarToast("Endereco nao encontrado");
        // A failed lookup never calls calcularValor, so the result panel stays hidden.
        assertEquals(View.GONE, tela.findViewById(R.id.layoutResultado).getVisibility());
    }
}
