/*
 * Worker task that repeatedly takes the first subsession off a list shared by all workers,
 * downloads its event results as CSV over HTTPS with the WebReader's session cookie, and hands the
 * text to the WebReader's parser. Access to the list is synchronized on the list itself, and the
 * static counters `processed` and `taskSize`, shared by every instance, drive the UI progress bar.
 * The loop ends when the list is empty. An HTTP 500 skips that subsession, while any other I/O
 * failure leaves `call()` with the exception. `reset()` clears the counters between syncs.
 */
package engine.webreader.multithread;

import engine.SettingsLoader;
import engine.webreader.WebReader;

import entity.Subsession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ui.UI;

public class FetchResultThread implements Callable<Void> {
    private static final Logger logger = Logger.getLogger(FetchResultThread.class);
    List<Subsession> subsessions;
    int category;
    WebReader wr;
    /**
     * Static, so every worker adds to one count; it is increased when a subsession is claimed,
     * before its download, so it counts claimed rather than parsed subsessions.
     */
    private static volatile Integer processed = 0;  //internal counter
    /**
     * Set only while it is 0, so the first constructor fixes it from the list size (e.g. 40
     * subsessions gives 40) and it stays that way until `reset()`.
     */
    private static int taskSize = 0;

    public FetchResultThread(List<Subsession> subsessions, int category, WebReader webReader) {
        this.subsessions = subsessions;
        this.category = category;
        this.wr = webReader;
        if (taskSize == 0) taskSize = subsessions.size();
    }

    @Override
    public Void call() throws Exception {
        Subsession subsession = null;
        while (true) {
            // Locking the shared list makes the get and remove one step, so two workers never
            // claim the same subsession.
            synchronized (subsessions) {
                try {
                    // An empty list makes `get(0)` throw, and that exception is this worker's only
                    // exit from the loop.
                    subsession = subsessions.get(0);  //top of list
                } catch (IndexOutOfBoundsException ex) {
                    //we have no more subsessions to get & parse, finish thread
                    logger.debug(Thread.currentThread().getName() + " : no more subsessions to download/parse, finishing thread");
                    return null;
                }
                if (subsession != null) subsessions.remove(subsession);        //remove from list
            }

            // `processed` is static, so the class lock keeps the increment and the progress update
            // together; volatile alone does not make `++` atomic.
            synchronized (FetchResultThread.class) {
                UI.updateSyncProgressBar(++processed, taskSize, WebReader.CATEGORY[category]);
            }

            logger.info("about to download & parse " + subsession + " (" + WebReader.CATEGORY[category] + ")");

            // An empty cookie triggers a login first, so the request below carries a session.
            if (wr.getCookie().equals("")) {
                logger.warn(Thread.currentThread().getName() + " : Cookie is " + wr.getCookie() + ", performing login to get new cookie");
                wr.loginAndGetCookie();
            }

            // The host prefix comes from the configured environment, and `includeSummary=1` is
            // part of the request.
            String uri = "https://" + SettingsLoader.getEnv() + ".iracing.com/membersite/member/GetEventResultsAsCSV?subsessionid=" + subsession.getSubsession() + "&includeSummary=1";
            URL url = new URL(uri);
            URLConnection connection = url.openConnection();                    //connect to the url
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            httpConnection.addRequestProperty("Cookie", wr.getCookie());                            //pass session cookie
            logger.debug(Thread.currentThread().getName() + " : opening connection to " + url.getFile());
            try {
                httpConnection.connect();
                BufferedReader isr = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));  //assign results to a buffered reader (to pick apart)
                String buffer = "";
                String line;
                // The whole body is collected, each line ending in "\n", so the parser receives
                // the complete CSV text.
                while ((line = isr.readLine()) != null) {
                    buffer += line + "\n";
                }
                isr.close();
                wr.getParser().parseSubsession(subsession, buffer, category);

            } catch (IOException e) {
                // After a failure the response code is read. A 500 skips only this subsession,
                // which was already counted in the progress.
                if (httpConnection.getResponseCode() == 500) { //special case where we have HTTP500: skip this subsession and continue with the sync
                    logger.error(Thread.currentThread().getName() + " : membersite has returned a HTTP 500 error for race session " + subsession.getSubsession() + " (official race with no laps registered?).  Ignoring and continuing sync.");
                    continue;  //continue with main while loop
                }
                // Any other I/O failure ends this worker, and it takes no more subsessions.
                throw e;  //rethrow
            } finally {
                // Runs on success, on the 500 `continue` and on the rethrow alike.
                httpConnection.disconnect();
            }

            logger.info(Thread.currentThread().getName() + " : SUBSESSION PARSE PROGRESS = " + processed + "/" + taskSize + " completed");
        }
    }

    /**
     * Must run before the next sync so that the next constructor records a fresh `taskSize`.
     */
    public static void reset() {
        //reset statics, counters, etc
        processed = 0;
        taskSize = 0;
    }

}
