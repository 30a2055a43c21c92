/*
 * Stand-in do servidor da API do servico de corridas (https://app.rideapp.example/api/) e da rede
 * do aparelho que chega a ele. O servidor e uma pequena substituicao que funciona: guarda em memoria
 * passageiros, motoristas, corridas, mensagens do chat e a versao publicada, e calcula cada resposta
 * a partir deles (com.sun.net.httpserver do JDK, HTTP simples em 127.0.0.1). A porta e a configuracao
 * stub.porta (0 ou ausente: qualquer porta livre; a porta em uso e gravada de volta nela). Um URL
 * stream handler leva https://app.rideapp.example/ a ele e recusa qualquer outro host https. O lado
 * do motorista sao metodos Java que os testes chamam.
 */
package com.alsalia.passageiro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorStub {

    /** O versionCode do AndroidManifest.xml: por padrao o servidor publica a versao do proprio app. */
    private static final int VERSAO_DO_APP = 1;
    /** Bandeirada e preco por km de cada tipo de veiculo. */
    private static final Map<String, double[]> TARIFAS = Map.of(
        "carro", new double[]{4.00, 2.50},
        "moto", new double[]{3.00, 1.60});
    private static final double MULTIPLICADOR_DEMANDA = 1.5;

    private final HttpServer http;
    private final Map<Integer, JSONObject> passageiros = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> motoristas = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> corridas = new LinkedHashMap<>();
    private final Map<Integer, JSONArray> mensagens = new HashMap<>();
    private JSONObject versaoPassageiro;
    private int proximoId = 1;

    private ServidorStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stub.porta", 0)), 0);
        http.createContext("/api/", this::atender);
        publicarVersao(VERSAO_DO_APP, "1.0", "https://app.rideapp.example/download/passageiro.apk", "", false);
    }

    /** Sobe um servidor vazio e aponta a rota do host do app para ele. */
    public static ServidorStub iniciar() throws IOException {
        ServidorStub servidor = new ServidorStub();
        servidor.http.start();
        System.setProperty("stub.porta", String.valueOf(servidor.http.getAddress().getPort()));
        instalarRota();
        return servidor;
    }

    public void parar() {
        http.stop(0);
    }

    /** Uma vez por JVM: https://app.rideapp.example/... vai para http://127.0.0.1:{stub.porta}/...; outros hosts, nao. */
    private static void instalarRota() {
        if (System.getProperty("stub.rota") != null) return;
        URL.setURLStreamHandlerFactory(protocolo -> !"https".equals(protocolo) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!"app.rideapp.example".equals(u.getHost())) throw new IOException("Sem rede para " + u.getHost());
                return new URL("http", "127.0.0.1", Integer.getInteger("stub.porta"), u.getFile()).openConnection();
            }
        });
        System.setProperty("stub.rota", "instalada");
    }

    // ---- o lado do motorista e da administracao, chamado pelos testes ----

    public synchronized int adicionarPassageiro(String nome, String telefone, String email, String senha) {
        int id = proximoId++;
        passageiros.put(id, new JSONObject(Map.of("id", id, "nome", nome, "telefone", telefone,
            "email", email, "senha", senha, "carteira", 0.0)));
        return id;
    }

    public synchronized void creditarCarteira(int passageiroId, double valor) throws JSONException {
        JSONObject p = passageiros.get(passageiroId);
        p.put("carteira", p.getDouble("carteira") + valor);
    }

    /** lat e lng podem ser null: o motorista ainda sem GPS. */
    public synchronized int colocarMotoristaOnline(String nome, String telefone, String tipoVeiculo, String placa, Double lat, Double lng) throws JSONException {
        int id = proximoId++;
        JSONObject m = new JSONObject(Map.of("nome", nome, "telefone", telefone, "tipo_veiculo", tipoVeiculo, "placa", placa, "online", true));
        m.put("lat", lat == null ? JSONObject.NULL : lat);
        m.put("lng", lng == null ? JSONObject.NULL : lng);
        motoristas.put(id, m);
        return id;
    }

    public synchronized void tirarMotoristaOffline(int motoristaId) throws JSONException {
        motoristas.get(motoristaId).put("online", false);
    }

    public synchronized void moverMotorista(int motoristaId, double lat, double lng) throws JSONException {
        motoristas.get(motoristaId).put("lat", lat).put("lng", lng);
    }

    public synchronized void aceitarCorrida(int corridaId, int motoristaId) throws JSONException {
        corridas.get(corridaId).put("motorista_id", motoristaId).put("status", "aceita");
    }

    /** em_andamento, concluida ... */
    public synchronized void mudarStatus(int corridaId, String status) throws JSONException {
        corridas.get(corridaId).put("status", status);
    }

    public synchronized void escreverNoChat(int corridaId, String mensagem) throws JSONException {
        guardarMensagem(corridaId, "motorista", mensagem);
    }

    public synchronized void publicarVersao(int versionCode, String versionName, String urlDownload, String changelog, boolean obrigatoria) {
        versaoPassageiro = new JSONObject(Map.of("versionCode", versionCode, "versionName", versionName,
            "url_download", urlDownload, "changelog", changelog, "obrigatoria", obrigatoria));
    }

    /** Guarda um pedido de corrida (os campos de corrida-solicitar.php) como pendente. */
    public synchronized int registrarCorrida(JSONObject pedido) throws JSONException {
        int passageiroId = Integer.parseInt(pedido.getString("passageiro_id"));
        if (!passageiros.containsKey(passageiroId)) throw new JSONException("Passageiro nao encontrado");
        int id = proximoId++;
        JSONObject corrida = new JSONObject(pedido.toString());
        corrida.put("passageiro_id", passageiroId).put("status", "pendente")
            .put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        corridas.put(id, corrida);
        return id;
    }

    public synchronized JSONObject corrida(int corridaId) throws JSONException {
        return new JSONObject(corridas.get(corridaId).toString());
    }

    public synchronized JSONObject passageiro(int passageiroId) throws JSONException {
        return new JSONObject(passageiros.get(passageiroId).toString());
    }

    public synchronized JSONArray mensagens(int corridaId) throws JSONException {
        return new JSONArray(mensagens.getOrDefault(corridaId, new JSONArray()).toString());
    }

    // ---- a API ----

    private synchronized void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        String endpoint = caminho.substring(caminho.lastIndexOf('/') + 1);
        int codigo = 200;
        JSONObject resposta;
        try (InputStream in = troca.getRequestBody()) {
            String texto = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject corpo = texto.isEmpty() ? new JSONObject() : new JSONObject(texto);
            resposta = responder(endpoint, parametros(troca.getRequestURI().getRawQuery()), corpo);
            if (resposta == null) {
                codigo = 404;
                resposta = erro("Endpoint desconhecido: " + endpoint);
            }
        } catch (JSONException | RuntimeException e) {
            resposta = erro("Requisicao invalida: " + e.getMessage());
        }
        byte[] bytes = resposta.toString().getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject responder(String endpoint, Map<String, String> query, JSONObject corpo) throws JSONException {
        switch (endpoint) {
            case "passageiro-login.php": {
                JSONObject p = passageiroPorTelefone(corpo.getString("telefone"));
                if (p == null || !p.getString("senha").equals(corpo.getString("senha"))) return erro("Telefone ou senha incorretos");
                return sucesso().put("id", p.getInt("id")).put("nome", p.getString("nome")).put("token", UUID.randomUUID().toString());
            }
            case "passageiro-cadastro.php": {
                String telefone = corpo.getString("telefone");
                if (passageiroPorTelefone(telefone) != null) return erro("Telefone ja cadastrado");
                int id = adicionarPassageiro(corpo.getString("nome"), telefone, corpo.optString("email"), corpo.getString("senha"));
                return sucesso().put("id", id);
            }
            case "motoristas-online.php": {
                JSONArray lista = new JSONArray();
                for (JSONObject m : motoristas.values()) {
                    if (m.getBoolean("online")) {
                        lista.put(new JSONObject().put("nome", m.get("nome")).put("lat", m.get("lat"))
                            .put("lng", m.get("lng")).put("tipo_veiculo", m.get("tipo_veiculo")));
                    }
                }
                return sucesso().put("motoristas", lista);
            }
            case "corrida-calcular.php":
                return calcular(corpo);
            case "corrida-solicitar.php":
                return sucesso().put("corrida_id", registrarCorrida(corpo));
            case "corrida-status.php": {
                JSONObject c = corridas.get(Integer.parseInt(query.get("corrida_id")));
                if (c == null) return erro("Corrida nao encontrada");
                JSONObject status = new JSONObject();
                for (String campo : new String[]{"status", "valor", "origem", "destino", "origem_lat", "origem_lng", "destino_lat", "destino_lng"}) {
                    status.put(campo, c.get(campo));
                }
                if (c.has("motorista_id")) {
                    JSONObject m = motoristas.get(c.getInt("motorista_id"));
                    status.put("motorista_nome", m.get("nome")).put("motorista_telefone", m.get("telefone"))
                        .put("motorista_lat", m.get("lat")).put("motorista_lng", m.get("lng"))
                        .put("tipo_veiculo", m.get("tipo_veiculo")).put("placa", m.get("placa"));
                }
                return sucesso().put("corrida", status);
            }
            case "corrida-cancelar.php": {
                JSONObject c = corridas.get(corpo.getInt("corrida_id"));
                if (c == null) return erro("Corrida nao encontrada");
                String status = c.getString("status");
                if (status.equals("concluida") || status.equals("cancelada")) return erro("Corrida ja encerrada");
                c.put("status", "cancelada").put("cancelada_por", corpo.optString("tipo")).put("motivo", corpo.optString("motivo"));
                return sucesso();
            }
            case "chat-listar.php":
                return sucesso().put("mensagens", mensagens(Integer.parseInt(query.get("corrida_id"))));
            case "chat-enviar.php":
                guardarMensagem(corpo.getInt("corrida_id"), corpo.getString("remetente"), corpo.getString("mensagem"));
                return sucesso();
            case "passageiro-historico.php": {
                int passageiroId = Integer.parseInt(query.get("passageiro_id"));
                List<JSONObject> lista = new ArrayList<>();
                for (JSONObject c : corridas.values()) {
                    if (c.getInt("passageiro_id") == passageiroId) {
                        lista.add(0, new JSONObject().put("origem", c.get("origem")).put("destino", c.get("destino"))
                            .put("valor", c.get("valor")).put("status", c.get("status")).put("created_at", c.get("created_at")));
                    }
                }
                return sucesso().put("corridas", new JSONArray(lista));
            }
            case "passageiro-perfil.php": {
                JSONObject p = passageiros.get(Integer.parseInt(query.get("passageiro_id")));
                if (p == null) return erro("Passageiro nao encontrado");
                return sucesso().put("passageiro", new JSONObject().put("nome", p.get("nome"))
                    .put("telefone", p.get("telefone")).put("email", p.get("email")).put("carteira", p.get("carteira"))
                    .put("endereco", p.optString("endereco")));
            }
            case "passageiro-editar.php": {
                JSONObject p = passageiros.get(Integer.parseInt(corpo.getString("passageiro_id")));
                String campo = corpo.getString("campo");
                if (p == null) return erro("Passageiro nao encontrado");
                if (!List.of("nome", "telefone", "email", "endereco").contains(campo)) return erro("Campo nao permitido: " + campo);
                p.put(campo, corpo.getString("valor"));
                return sucesso();
            }
            case "versao.php":
                return sucesso().put("versoes", new JSONObject().put("passageiro", versaoPassageiro));
            default:
                return null;
        }
    }

    /** Distancia em linha reta; a tarifa do tipo, vezes o fator de demanda quando ha mais corridas abertas que motoristas. */
    private JSONObject calcular(JSONObject corpo) throws JSONException {
        String tipo = corpo.getString("tipo_veiculo");
        double[] tarifa = TARIFAS.get(tipo);
        if (tarifa == null) return erro("Tipo de veiculo invalido: " + tipo);
        double km = distanciaKm(corpo.getDouble("origem_lat"), corpo.getDouble("origem_lng"),
            corpo.getDouble("destino_lat"), corpo.getDouble("destino_lng"));
        double valor = tarifa[0] + tarifa[1] * km;
        int abertas = 0, online = 0;
        for (JSONObject c : corridas.values()) {
            if (c.getString("status").equals("pendente") && c.getString("tipo_veiculo").equals(tipo)) abertas++;
        }
        for (JSONObject m : motoristas.values()) {
            if (m.getBoolean("online") && m.getString("tipo_veiculo").equals(tipo)) online++;
        }
        String fatores = "Sem tarifa dinamica";
        if (abertas > online) {
            valor *= MULTIPLICADOR_DEMANDA;
            fatores = "Alta demanda: " + abertas + " corrida(s) aberta(s) para " + online + " motorista(s) (x" + MULTIPLICADOR_DEMANDA + ")";
        }
        return sucesso().put("distancia_km", Math.round(km * 100) / 100.0)
            .put("valor", Math.round(valor * 100) / 100.0).put("fatores", fatores);
    }

    private static double distanciaKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject passageiroPorTelefone(String telefone) throws JSONException {
        for (JSONObject p : passageiros.values()) {
            if (p.getString("telefone").equals(telefone)) return p;
        }
        return null;
    }

    private void guardarMensagem(int corridaId, String remetente, String mensagem) throws JSONException {
        if (!corridas.containsKey(corridaId)) throw new JSONException("Corrida nao encontrada");
        mensagens.computeIfAbsent(corridaId, id -> new JSONArray())
            .put(new JSONObject().put("remetente", remetente).put("mensagem", mensagem));
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> mapa = new HashMap<>();
        if (query == null) return mapa;
        for (String par : query.split("&")) {
            String[] kv = par.split("=", 2);
            mapa.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return mapa;
    }

    private static JSONObject sucesso() throws JSONException {
        return new JSONObject().put("sucesso", true);
    }

    private static JSONObject erro(String mensagem) {
        try {
            return new JSONObject().put("sucesso", false).put("erro", mensagem);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
