/*
 * The start. Robolectric is the app's host here (it stands in for the device): this launches
 * MainActivity, the launcher, against ServidorStub, which holds one passenger (11987654321 / 123456),
 * and writes a PNG of the screen to target/inicio.png. Run it with the README's start command;
 * mvn test does not count it as a test.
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
