/*
 * Robolectric tests for registration, driven through the real form and button against servidor
 * from TesteBase. They check that a new account can then log in. They check that local validation
 * rejects bad input before any request. They check that server and network errors keep the screen
 * open.
 */
package com.alsalia.passageiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CadastroTest extends TesteBase {

    /**
     * Builds a fresh activity on each call, fills every field with a fixed name and email, and
     * taps the button. It does not wait for the reply.
     */
    private CadastroActivity cadastrar(String telefone, String senha, String confirmar) {
        CadastroActivity tela = Robolectric.buildActivity(CadastroActivity.class).setup().get();
        ((EditText) tela.findViewById(R.id.edtNome)).setText("Bruno Reis");
        ((EditText) tela.findViewById(R.id.edtTelefone)).setText(telefone);
        ((EditText) tela.findViewById(R.id.edtEmail)).setText("bruno@exemplo.com");
        ((EditText) tela.findViewById(R.id.edtSenha)).setText(senha);
        ((EditText) tela.findViewById(R.id.edtConfirmarSenha)).setText(confirmar);
        tela.findViewById(R.id.btnCadastrar).performClick();
        return tela;
    }

    @Test
    public void cadastroDepoisLoginComOMesmoTelefone() throws Exception {
        CadastroActivity cadastro = cadastrar("11955554444", "minhasenha", "minhasenha");
        // Registration finishes the activity only on success, so waiting for isFinishing means the
        // account now exists.
        esperar(cadastro::isFinishing);

        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtTelefone)).setText("11955554444");
        ((EditText) login.findViewById(R.id.edtSenha)).setText("minhasenha");
        login.findViewById(R.id.btnLogin).performClick();
        esperar(login::isFinishing);
        // Only phone and password are typed at login, so this name must have come back from the
        // account just created.
        assertEquals("Bruno Reis", prefs().getString("nome", null));
        assertEquals(PainelActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void senhasDiferentesSaoRecusadasSemRequisicao() {
        CadastroActivity tela = cadastrar("11955554444", "minhasenha", "outrasenha");
        // No waiting is needed, because the validation toasts are shown inside the click itself.
        assertEquals("As senhas nao conferem", ShadowToast.getTextOfLatestToast());
        // Still enabled, because validation returns before the button is disabled.
        assertTrue(tela.findViewById(R.id.btnCadastrar).isEnabled());
        // Ten digits with matching passwords, so the length check is the only one that fails.
        cadastrar("1195555444", "minhasenha", "minhasenha");
        assertEquals("Telefone deve ter 11 digitos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void telefoneJaCadastradoMostraErroDoServidor() throws Exception {
        // This phone number is the one the login tests use for an existing account, so the server
        // refuses it.
        CadastroActivity tela = cadastrar("11912345678", "minhasenha", "minhasenha");
        esperarToast("Erro: Telefone ja cadastrado");
        assertFalse(tela.isFinishing());
        // onError enabled the button again after the server refused the registration.
        assertTrue(tela.findViewById(R.id.btnCadastrar).isEnabled());
    }

    @Test
    public void falhaDeRedeChegaComoErro() throws Exception {
        // With the server stopped the connection throws, and the exception message arrives through
        // onError.
        servidor.parar();
        CadastroActivity tela = cadastrar("11955554444", "minhasenha", "minhasenha");
        // Only the prefix is checked, because the exception text depends on the platform.
        esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Erro: "));
        assertFalse(tela.isFinishing());
    }
}
