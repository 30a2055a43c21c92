/*
 * Checks a server-published version list for this app type and offers an update dialog when the
 * server's version code is higher than the installed one. verificar fetches the JSON,
 * mostrarDialogAtualizacao shows the choice on the main thread, and baixarAtualizacao queues the
 * APK with DownloadManager. A broadcast receiver then waits for that download's completion and
 * hands the file to instalarApk. The installer is launched only if the file exists and its package
 * name and signatures match the installed app. The shared fields downloadId and downloadReceiver
 * link the download to its completion event, and unregisterReceiver removes that receiver.
 */
package com.alsalia.passageiro;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class AtualizacaoChecker {
    private Activity activity;
    /**
     * Selects which entry under "versoes" is read. Any value other than "passageiro" also picks
     * the motorista APK file name.
     */
    private String tipoApp; // "motorista" ou "passageiro"
    /**
     * Read once in the constructor and compared against the server's versionCode.
     */
    private int versaoAtual;
    /**
     * Stays -1 until a download is queued. Completion broadcasts for other downloads carry
     * different ids and are ignored.
     */
    private long downloadId = -1;
    private BroadcastReceiver downloadReceiver;
    
    public AtualizacaoChecker(Activity activity, String tipoApp) {
        this.activity = activity;
        this.tipoApp = tipoApp;
        this.versaoAtual = getVersaoAtual();
    }
    
    /**
     * Falls back to 1 if the package lookup fails, so any server versionCode of 2 or more would
     * then trigger the dialog.
     */
    private int getVersaoAtual() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
    
    /**
     * Expects a response with versoes.<tipoApp> holding versionCode, versionName, url_download,
     * changelog and obrigatoria. If any key is missing or has the wrong type, a JSON exception is
     * thrown, the error is logged, and no dialog appears.
     */
    public void verificar() {
        ApiClient.get("versao.php", new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject versoes = response.getJSONObject("versoes");
                    JSONObject appInfo = versoes.getJSONObject(tipoApp);
                    
                    int versionCodeServidor = appInfo.getInt("versionCode");
                    String versionName = appInfo.getString("versionName");
                    String urlDownload = appInfo.getString("url_download");
                    String changelog = appInfo.getString("changelog");
                    boolean obrigatoria = appInfo.getBoolean("obrigatoria");
                    
                    // Only a strictly greater code triggers the dialog. For example, server 12
                    // against installed 12 shows nothing, while 13 against 12 shows it.
                    if (versionCodeServidor > versaoAtual) {
                        mostrarDialogAtualizacao(versionName, changelog, urlDownload, obrigatoria);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onError(String error) {
                // Falha silenciosa - não importuna o usuário
            }
        });
    }
    
    private void mostrarDialogAtualizacao(String versionName, String changelog, String urlDownload, boolean obrigatoria) {
        // Posting to the main looper lets the dialog be built on the UI thread, whatever thread
        // the API callback arrives on.
        new Handler(Looper.getMainLooper()).post(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Nova versao disponivel!");
            
            String mensagem = "Versao " + versionName + " esta disponivel.\n\n" + changelog;
            builder.setMessage(mensagem);
            
            builder.setPositiveButton("ATUALIZAR AGORA", (dialog, which) -> {
                baixarAtualizacao(urlDownload);
            });
            
            // For a mandatory update there is no "DEPOIS" button, and back presses or outside
            // touches do not cancel the dialog, so the only choice offered is to update.
            if (!obrigatoria) {
                builder.setNegativeButton("DEPOIS", (dialog, which) -> {
                    dialog.dismiss();
                });
            } else {
                builder.setCancelable(false);
            }
            
            builder.show();
        });
    }
    
    private void baixarAtualizacao(String url) {
        String nomeArquivo = tipoApp.equals("passageiro") ? "alsalia-passageiro.apk" : "alsalia-motorista.apk";
        
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("Atualizando Pop Vrum " + tipoApp);
        request.setDescription("Baixando nova versao...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file lands in the public Downloads folder under a fixed name, which is the same path
        // instalarApk later rebuilds to find it.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nomeArquivo);
        request.setMimeType("application/vnd.android.package-archive");
        // Um APK antigo com o mesmo nome faria o DownloadManager gravar o novo com outro nome
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nomeArquivo).delete();
        
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned by enqueue is kept so the receiver can recognise this specific download.
        downloadId = dm.enqueue(request);
        
        Toast.makeText(activity, "Download iniciado...", Toast.LENGTH_SHORT).show();
        
        // ACTION_DOWNLOAD_COMPLETE is broadcast for every finished download, so the id check is
        // what ties the event to this request.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    instalarApk(nomeArquivo);
                }
            }
        };
        
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    
    /**
     * Rebuilds the destination path from the same file name used in baixarAtualizacao and stops
     * with a toast if the file is missing or fails the signature check.
     */
    private void instalarApk(String nomeArquivo) {
        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nomeArquivo);
        
        if (!apkFile.exists()) {
            Toast.makeText(activity, "Erro: APK nao encontrado", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (!assinaturaConfere(apkFile)) {
            Toast.makeText(activity, "Erro: assinatura do APK invalida", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // From Android N onward, a content URI from FileProvider is passed together with a read
        // grant so the installer can open the file. The authority must match the one the
        // FileProvider is declared with. Older versions receive a plain file URI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri apkUri = androidx.core.content.FileProvider.getUriForFile(
                activity, 
                activity.getPackageName() + ".fileprovider", 
                apkFile
            );
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        
        activity.startActivity(intent);
    }
    
    /**
     * Returns false when the archive cannot be parsed, when either side has no signatures, or when
     * the installed package cannot be found. Otherwise it requires the same package name and
     * signature arrays equal element by element, in the same order.
     */
    private boolean assinaturaConfere(File apkFile) {
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo instalado = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo arquivo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (arquivo == null || arquivo.signatures == null || arquivo.signatures.length == 0
                    || instalado.signatures == null || instalado.signatures.length == 0) {
                return false;
            }
            return activity.getPackageName().equals(arquivo.packageName)
                    && Arrays.equals(instalado.signatures, arquivo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Exceptions are swallowed so that calling this when nothing is registered, or after the
     * receiver was already removed, does nothing.
     */
    public void unregisterReceiver() {
        if (downloadReceiver != null) {
            try {
                activity.unregisterReceiver(downloadReceiver);
            } catch (Exception e) {
            }
        }
    }
}
