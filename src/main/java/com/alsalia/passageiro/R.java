package com.alsalia.passageiro;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorBlack = 2131034160;
        public static int colorDarkGray = 2131034161;
        public static int colorGray = 2131034162;
        public static int colorGreen = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int colorRed = 2131034166;
        public static int colorWhite = 2131034167;
        public static int colorYellow = 2131034168;
        private color() {}
    }

    public static final class id {
        public static int btnCadastrar = 2131230818;
        public static int btnCadastro = 2131230819;
        public static int btnCalcular = 2131230820;
        public static int btnCancelar = 2131230821;
        public static int btnChat = 2131230822;
        public static int btnConfirmar = 2131230823;
        public static int btnEnviar = 2131230824;
        public static int btnHistorico = 2131230825;
        public static int btnLogin = 2131230826;
        public static int btnPagamento = 2131230827;
        public static int btnPedirCorrida = 2131230828;
        public static int btnPerfil = 2131230829;
        public static int btnRecarregar = 2131230830;
        public static int btnSalvar = 2131230831;
        public static int btnVoltar = 2131230832;
        public static int chkLembrar = 2131230853;
        public static int edtConfirmarSenha = 2131230914;
        public static int edtDestino = 2131230915;
        public static int edtEmail = 2131230916;
        public static int edtEndereco = 2131230917;
        public static int edtMensagem = 2131230918;
        public static int edtNome = 2131230919;
        public static int edtNumero = 2131230920;
        public static int edtRua = 2131230921;
        public static int edtSenha = 2131230922;
        public static int edtTelefone = 2131230923;
        public static int fabLocalizacao = 2131230933;
        public static int layoutMotoristaInfo = 2131230984;
        public static int layoutResultado = 2131230985;
        public static int listMensagens = 2131230992;
        public static int listView = 2131230994;
        public static int mapView = 2131230997;
        public static int rgFormaPagamento = 2131231117;
        public static int spnFormaPagamento = 2131231166;
        public static int spnTipoVeiculo = 2131231167;
        public static int txtCarteira = 2131231233;
        public static int txtData = 2131231234;
        public static int txtDestino = 2131231235;
        public static int txtDistancia = 2131231236;
        public static int txtDistanciaMapa = 2131231237;
        public static int txtEndereco = 2131231238;
        public static int txtFatoresDinamicos = 2131231239;
        public static int txtInfoRota = 2131231240;
        public static int txtMotorista = 2131231241;
        public static int txtNome = 2131231242;
        public static int txtNomeUsuario = 2131231243;
        public static int txtOrigem = 2131231244;
        public static int txtPlaca = 2131231245;
        public static int txtSaldo = 2131231246;
        public static int txtStatus = 2131231247;
        public static int txtTelefone = 2131231248;
        public static int txtValor = 2131231249;
        public static int txtValorEstimado = 2131231250;
        public static int txtVazio = 2131231251;
        public static int txtVeiculo = 2131231252;
        private id() {}
    }

    public static final class layout {
        public static int activity_cadastro = 2131427356;
        public static int activity_chat = 2131427357;
        public static int activity_historico = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_pagamento = 2131427360;
        public static int activity_painel = 2131427361;
        public static int activity_pedir_corrida = 2131427362;
        public static int activity_perfil = 2131427363;
        public static int activity_status_corrida = 2131427364;
        public static int item_corrida = 2131427384;
        private layout() {}
    }

    public static final class string {
        public static int api_base = 2131623966;
        public static int app_name = 2131623967;
        public static int websocket_url = 2131624153;
        private string() {}
    }

    public static final class style {
        public static int Theme_AlsaLiaPassageiro = 2131690097;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        private xml() {}
    }
}
