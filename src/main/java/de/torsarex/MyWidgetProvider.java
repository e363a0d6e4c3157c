/*
 * Shows one randomly chosen offer in every home-screen widget of this provider. A webservice task
 * first fetches a single random Angebot and stores it in a field. Its callback then starts one
 * background task per widget id, and each task builds a RemoteViews with the offer's picture, its
 * title and a click intent that opens MainActivity with a "url" extra. When no offer arrived, or
 * loading its picture fails, the task uses the bundled logo, the text "kein Internet" and the
 * "/app/push/" page instead.
 */
package de.torsarex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import de.torsarex.dto.Angebot;
import de.torsarex.webservice.RestClient;
import de.torsarex.webservice.WebserviceTask;
import de.torsarex.webservice.WebserviceTaskResponse;

import java.io.InputStream;
import java.net.URL;

public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * Shared by all the per-widget tasks; it is written in the fetch callback before any of them
     * is started, so every widget shows the same offer.
     */
    private Angebot angebot;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RestClient<Angebot> client = RestClient.getSingleAngebotRandom(context.getString(R.string.webservice));

        WebserviceTask<Angebot> tsk = new WebserviceTask<>(client, new WebserviceTaskResponse<Angebot>() {

            @Override
            public void response(RestClient<Angebot> rc) {
                // The entity may be null, for example when the fetch failed; the per-widget tasks
                // then go straight to the fallback content.
                angebot = rc.getEntity();

                for (int i : appWidgetIds) {
                    // One task per widget id, so the picture is downloaded once for each widget.
                    AsyncTask<String, String, String> runner = new AsyncTask<String, String, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                            Bitmap bitmap = null;
                            String angebotName = null;
                            String url = null;
                            try {
                                // This starts true so that a null offer leads to the fallback. It
                                // turns false only after the picture, the URL and the title have
                                // all been read without an exception.
                                boolean dodefault = true;

                                if (angebot != null) {
                                    try {
                                        InputStream pic = new URL(angebot.getPicUrl(context.getString(R.string.pic_url))).openStream();
                                        bitmap = BitmapFactory.decodeStream(pic);
                                        pic.close();
                                        // Example: an offer with id 7 gives the site URL followed
                                        // by "/app/angebote/7/".
                                        url = context.getString(R.string.url) + "/app/angebote/" + angebot.getId() + "/";

                                        angebotName = angebot.getTitel();
                                        dodefault = false;
                                    } catch (Exception e) {
                                        Log.e("MYLOG", "ERROR PARSING WIDGET", e);
                                        // Any failure in the offer branch falls back to the
                                        // default content, which overwrites the bitmap, the URL
                                        // and the title that may have been set so far.
                                        dodefault = true;
                                    }
                                }
                                if (dodefault) {
                                    url = context.getString(R.string.url) + "/app/push/";
                                    InputStream is = context.getAssets().open("img/logo.jpg");
                                    bitmap = BitmapFactory.decodeStream(is);
                                    is.close();
                                    angebotName = "kein Internet";
                                }

                                Log.d("MYLOG", "bitmap");
                                views.setImageViewBitmap(R.id.imageView1, bitmap);
                                views.setTextViewText(R.id.txtWidgetViewAngebotName, angebotName);

                                Intent intent = new Intent(context, MainActivity.class);
                                intent.putExtra("url", url);
                                // The widget id as request code gives each widget its own
                                // PendingIntent, whose "url" extra each update replaces.
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                views.setOnClickPendingIntent(R.id.imageView1, pendingIntent);

                            } catch (Exception ee){
                                Log.e("MYLOG", "MAIN ERROR WIDGET", ee);
                            }
                            // Outside the try block, so every widget id gets an update even when
                            // building its content failed.
                            appWidgetManager.updateAppWidget(i, views);
                            return null;
                        }
                    };

                    runner.execute();
                }
            }
        });
        tsk.execute();
    }
}
