package com.alsalia.passageiro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alsalia.passageiro.stubs.GeocoderStub;
import com.alsalia.passageiro.stubs.ServidorStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Cada teste tem um ServidorStub novo com uma passageira e dois lugares conhecidos do Geocoder. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteBase {

    protected static final double LAT_PAULISTA = -23.5650, LNG_PAULISTA = -46.6520;
    /** 0,045 grau ao norte da Paulista: 5,00 km em linha reta. */
    protected static final double LAT_AUGUSTA = -23.5200;

    protected ServidorStub servidor;
    protected int passageiroId;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = ServidorStub.iniciar();
        passageiroId = servidor.adicionarPassageiro("Ana Lima", "11912345678", "ana@exemplo.com", "segredo");
        GeocoderStub.limpar();
        GeocoderStub.adicionarLugar("Avenida Paulista", "1000", "Bela Vista", "Sao Paulo", LAT_PAULISTA, LNG_PAULISTA);
        GeocoderStub.adicionarLugar("Rua Augusta", "500", "Consolacao", "Sao Paulo", LAT_AUGUSTA, LNG_PAULISTA);
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("alsalia_passageiro", Context.MODE_PRIVATE);
    }

    /** A sessao que o login grava. */
    protected void entrar() {
        prefs().edit().putBoolean("logado", true).putString("passageiro_id", String.valueOf(passageiroId))
            .putString("nome", "Ana Lima").putString("telefone", "11912345678").commit();
    }

    /** Uma corrida pendente de carro da Paulista a Augusta. */
    protected int pedirCorrida() throws Exception {
        return servidor.registrarCorrida(new JSONObject().put("passageiro_id", String.valueOf(passageiroId))
            .put("origem", "Avenida Paulista, 1000").put("destino", "Rua Augusta, 500")
            .put("origem_lat", LAT_PAULISTA).put("origem_lng", LNG_PAULISTA)
            .put("destino_lat", LAT_AUGUSTA).put("destino_lng", LNG_PAULISTA)
            .put("tipo_veiculo", "carro").put("forma_pagamento", "dinheiro").put("valor", 16.51));
    }

    protected static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    protected static String texto(Activity tela, int id) {
        return texto(tela.getWindow().getDecorView(), id);
    }

    /** Roda a fila principal ate a condicao valer: as respostas da API chegam de outra thread. */
    protected static void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("a condicao nao chegou a valer");
    }

    protected static void esperarToast(String texto) throws InterruptedException {
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Avanca o relogio da fila principal, como o tempo que passa entre as consultas periodicas. */
    protected static void passar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }
}
