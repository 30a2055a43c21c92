/*
 * O inicio. Aqui o Robolectric e o hospedeiro do app (faz o papel do aparelho): abre a MainActivity,
 * a tela de entrada, contra o ServidorStub, que guarda uma passageira (11987654321 / 123456), e grava
 * um PNG da tela em target/inicio.png. Roda com o comando de inicio do README; o mvn test nao o conta
 * como teste.
 */
package com.alsalia.passageiro.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.alsalia.passageiro.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        ServidorStub servidor = ServidorStub.iniciar();
        servidor.adicionarPassageiro("Maria Souza", "11987654321", "maria@exemplo.com", "123456");
        View tela = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Bitmap imagem = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(imagem));
        try (FileOutputStream arquivo = new FileOutputStream("target/inicio.png")) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, arquivo);
        }
        servidor.parar();
    }
}
