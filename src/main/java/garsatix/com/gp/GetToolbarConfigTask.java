package garsatix.com.gp;

import android.content.Context;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the toolbar config from configUrl off the main thread and hands the body and its
 * Last-Modified time to MainApplication.saveToolbarConfig. Failures are only logged.
 */
public class GetToolbarConfigTask {
    private static final String TAG = "GetToolbarConfigTask";
    private final Context context;

    public GetToolbarConfigTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public void execute(String configUrl) {
        Request request = new Request.Builder().url(configUrl).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainApplication.log(TAG, "Fetching toolbar config failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        MainApplication.log(TAG, "Fetching toolbar config failed: HTTP " + response.code());
                        return;
                    }
                    // No Last-Modified header counts as oldest, so the saved copy is kept.
                    Date lastModified = response.headers().getDate("Last-Modified");
                    MainApplication.saveToolbarConfig(context, response.body().string(), lastModified != null ? lastModified.getTime() : 0);
                } finally {
                    response.close();
                }
            }
        });
    }
}
