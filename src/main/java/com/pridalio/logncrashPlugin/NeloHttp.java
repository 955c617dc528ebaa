/*
 * Posts one JSON log event per call to a fixed report URL and saves the event through FileHandler
 * when the send doesn't come back as a success. sendMessage drives each send:
 * initHttpsClientFactory prepares a client, and sendMessageByHttps writes the body and reads the
 * status. That client is a shared AndroidHttpClient on API level FROYO or lower, and otherwise a
 * freshly opened HttpURLConnection or HttpsURLConnection. The event's errorRate entry carries a
 * retry count between attempts. close doesn't release anything itself; it schedules dispose on a
 * daemon timer ten seconds later.
 */
package com.pridalio.logncrashPlugin;

import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NeloHttp implements NeloHttpConnector
{
    private final static String TAG = "LOGNCRASH";

    /**
     * Full report URL given to the constructor. Its scheme text decides which connection field
     * each send uses.
     */
    private final String requestHost;

    private Timer timer = null;
    private TimerTask closer = null;
    /**
     * Delay in milliseconds (10 000, so ten seconds) between a close call and the timer-driven
     * dispose.
     */
    private int waitClosedTime = 10 * 1000;
    /**
     * Only the timer task sets this, so dispose runs at most once by way of close.
     */
    AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * At most one of these three is used per API level: the client on FROYO or lower, otherwise
     * the connection matching the URL scheme.
     */
    HttpsURLConnection httpsURLConnection = null;
    HttpURLConnection httpURLConnection = null;
    AndroidHttpClient androidHttpClient = null;

    public NeloHttp(String host) throws Exception
    {
        requestHost = host;

        // A daemon timer, so a pending delayed close never keeps the VM alive by itself.
        timer = new Timer(true);
        closed.set(false);
    }

    /**
     * Called at the start of every sendMessage. On old API levels it creates the AndroidHttpClient
     * once and reuses it afterwards. On newer levels it opens a new connection object on each call
     * and replaces the previous field value, because a URLConnection carries one request. Errors
     * are only logged, and the field keeps its previous value.
     */
    private void initHttpsClientFactory()
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            try
            {
                if (androidHttpClient == null)
                {
                    HttpParams params;
                    androidHttpClient = AndroidHttpClient.newInstance("Android");
                    params = androidHttpClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
                    HttpConnectionParams.setSoTimeout(params, 5 * 1000);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "[NeloHttp] initHttpsClientFactory Exception occur : " + e.getMessage());
            }
        }
        else
        {
            try
            {
                URL url = new URL(requestHost);

                if (requestHost.contains("http://"))
                {
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setConnectTimeout(5 * 1000);
                    httpURLConnection.setReadTimeout(5 * 1000);
                    httpURLConnection.setDoOutput(true);
                    // A chunk length of 0 selects the default chunk size, so the body streams
                    // without a precomputed Content-Length.
                    httpURLConnection.setChunkedStreamingMode(0);
                    httpURLConnection.setRequestProperty("Accept", "application/json");
                    httpURLConnection.setRequestProperty("Content-type", "application/json");
                }
                else if (requestHost.contains("https://"))
                {
                    httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setConnectTimeout(5 * 1000);
                    httpsURLConnection.setReadTimeout(5 * 1000);
                    httpsURLConnection.setDoOutput(true);
                    httpsURLConnection.setChunkedStreamingMode(0);
                    httpsURLConnection.setRequestProperty("Accept", "application/json");
                    httpsURLConnection.setRequestProperty("Content-type", "application/json");
                }
            }
            catch (MalformedURLException e)
            {
                Log.e(TAG, "[initHttpsClientFactory] MalformedURLException occur : " + e.getMessage());
            }
            catch (IOException e)
            {
                Log.e(TAG, "[initHttpsClientFactory] IOException occur : " + e.getMessage());
            }
        }
    }

    /**
     * Returns the HTTP status, or 0 if an IOException stopped the request before a status was
     * read. It may also return 200 without success, to stop re-saving an event that has failed too
     * often. On newer API levels it uses the connection that initHttpsClientFactory just opened
     * and disconnects it in the finally block.
     */
    private int sendMessageByHttps(String jsonRequest, NeloEvent evt)
    {
        int iStatusCode = 0;
        OutputStreamWriter writer = null;
        BufferedWriter bufferedWriter = null;
        OutputStream opStream = null;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            try
            {
                HttpPost httpPost = new HttpPost(requestHost);
                StringEntity se = new StringEntity(jsonRequest, "UTF-8");

                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                final HttpResponse res = androidHttpClient.execute(httpPost);

                // Draining the response entity frees the connection so the shared client can reuse
                // it on the next send.
                res.getEntity().consumeContent();
                iStatusCode = res.getStatusLine().getStatusCode();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else    // http & https
        {
            try
            {
                if (requestHost.contains("http://"))
                {
                    opStream = httpURLConnection.getOutputStream();

                    writer = new OutputStreamWriter(opStream, "UTF-8");

                    bufferedWriter = new BufferedWriter(writer);

                    bufferedWriter.write(jsonRequest);

                    bufferedWriter.flush();

                    bufferedWriter.close();

                    writer.close();

                    opStream.close();

                    // Getting the output stream has already opened the connection, so this connect
                    // call is ignored. getResponseCode then waits for the reply.
                    httpURLConnection.connect();
                    iStatusCode = httpURLConnection.getResponseCode();

                    boolean isSucceed = false;
                    if (iStatusCode == HttpURLConnection.HTTP_OK)
                    {
                        InputStream bis = httpURLConnection.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        byte[] byteBuffer = new byte[1024];
                        byte[] responseData;
                        int nLength = 0;
                        while ((nLength = bis.read(byteBuffer, 0, byteBuffer.length)) != -1)
                            baos.write(byteBuffer, 0, nLength);

                        responseData = baos.toByteArray();
                        String sResponse = new String(responseData);

                        Log.i(TAG, sResponse);

                        // A send counts as successful only when the status is 200 and the reply
                        // body contains this JSON prefix. Only the key is matched, not the value
                        // after it.
                        String successMsg = "{\"header\":{\"isSuccessful\"";

                        if (sResponse.contains(successMsg))
                            isSucceed = true;
                    }

                    // http 통신이 실패나면
                    if (!isSucceed)
                    {
                        // errorRate로 실패 횟수를 세고, 3회 이상이면 200으로 처리해 파일로 다시 저장하지 않음
                        if (!evt.isContainKey("errorRate"))
                        {
                            // On the first failure the counter starts at "0", and the caller then
                            // saves the event with that value.
                            String errorRate = "0";
                            evt.putCustomMessage("errorRate", errorRate);
                        }
                        else
                        {
                            String rateStr = evt.getValue("errorRate");
                            // Each later failure adds one: a stored 0 becomes 1, then 2. When the
                            // next failure would make it 3, the method reports 200 instead, so the
                            // event isn't written to file again. An event that keeps failing is
                            // therefore saved after each of its first three failed sends and
                            // dropped on the fourth. A non-numeric value makes parseInt throw,
                            // which sendMessage catches and treats as a failure.
                            int num = Integer.parseInt(rateStr) + 1;
                            if (num >= 3)
                            {
                                return HttpURLConnection.HTTP_OK;
                            }
                            rateStr = String.valueOf(num);
                            evt.putCustomMessage("errorRate", rateStr);
                        }
                    }
                }
                else if (requestHost.contains("https://"))
                {
                    // Same sequence as the plain-http branch, including the errorRate counting, on
                    // the HttpsURLConnection.
                    opStream = httpsURLConnection.getOutputStream();

                    writer = new OutputStreamWriter(opStream, "UTF-8");

                    bufferedWriter = new BufferedWriter(writer);

                    bufferedWriter.write(jsonRequest);

                    bufferedWriter.flush();

                    bufferedWriter.close();

                    writer.close();

                    opStream.close();

                    httpsURLConnection.connect();
                    iStatusCode = httpsURLConnection.getResponseCode();

                    boolean isSucceed = false;
                    if (iStatusCode == HttpsURLConnection.HTTP_OK)
                    {
                        InputStream bis = httpsURLConnection.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        byte[] byteBuffer = new byte[1024];
                        byte[] responseData;
                        int nLength = 0;
                        while ((nLength = bis.read(byteBuffer, 0, byteBuffer.length)) != -1)
                            baos.write(byteBuffer, 0, nLength);

                        responseData = baos.toByteArray();
                        String sResponse = new String(responseData);

                        Log.i(TAG, sResponse);

                        String successMsg = "{\"header\":{\"isSuccessful\"";

                        if (sResponse.contains(successMsg))
                            isSucceed = true;
                    }

                    // http 통신이 실패나면
                    if (!isSucceed)
                    {
                        // errorRate로 실패 횟수를 세고, 3회 이상이면 200으로 처리해 파일로 다시 저장하지 않음
                        if (!evt.isContainKey("errorRate"))
                        {
                            String errorRate = "0";
                            evt.putCustomMessage("errorRate", errorRate);
                        }
                        else
                        {
                            String rateStr = evt.getValue("errorRate");
                            int num = Integer.parseInt(rateStr) + 1;
                            if (num >= 3)
                            {
                                return HttpsURLConnection.HTTP_OK;
                            }
                            rateStr = String.valueOf(num);
                            evt.putCustomMessage("errorRate", rateStr);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "[sendMessageByHttps] IOException occur : " + e.getMessage());
            }
            finally
            {
                // The writers are normally already closed in the try block. Closing them again
                // here covers the case where an exception skipped those calls.
                closeQuietly(bufferedWriter);
                closeQuietly(opStream);
                closeQuietly(writer);

                // Uses the same scheme test as above, so it disconnects the connection this call
                // used.
                if (requestHost.contains("http://"))
                    httpURLConnection.disconnect();
                else if (requestHost.contains("https://"))
                    httpsURLConnection.disconnect();
            }
        }

        return iStatusCode;
    }

    /**
     * Closes a stream and logs an IOException instead of throwing it, so cleanup in a finally
     * block can't replace the outcome. A null argument is ignored.
     */
    public void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "[closeQuietly] " + e);
            }
        }
    }

    @Override
    public void sendMessage(NeloEvent evt, boolean isBufferingEnable) throws Exception
    {
        // Stays -1 if anything before the send throws. -1 isn't 200, so the event is still saved
        // to file below.
        int nCode = -1;
        String jsonRequest = "";
        try
        {
            initHttpsClientFactory();

            String sbufferingEnable = "";
            // The retry counter is removed before serialising, so it isn't part of the body sent
            // to the server. It is put back afterwards so sendMessageByHttps can read and update
            // it, and so the file copy written below keeps it.
            if (evt.isContainKey("errorRate"))
            {
                sbufferingEnable = evt.getValue("errorRate");
                evt.deleteKey("errorRate");
            }
            jsonRequest = evt.NeloEventToJSONString();
            if (jsonRequest.isEmpty() || jsonRequest == null)
            {
                Log.e(TAG, "[sendMessage] jsonRequest is null");
                return;
            }

            if (!sbufferingEnable.isEmpty())
                evt.putCustomMessage("errorRate", sbufferingEnable);
            // Any exception from here on, including from the errorRate parsing, is caught below
            // and leaves nCode at -1.
            nCode = sendMessageByHttps(jsonRequest, evt);
        }
        catch (Exception e)
        {
            long mStartTime = System.currentTimeMillis();
            Log.e(TAG, "[HttpsConnector] sendMessage (" + mStartTime + ") send failed..   Exception : " + e.toString() + " / message : " + e.getMessage());
        }

        String rlevel = "";
        String type = "";
        if (evt != null)
        {
            rlevel = evt.logLevel;
            type = evt.logType;
        }

        // For an unhandled FATAL event that carries DmpData, the Unity side is notified after the
        // send attempt, whatever its result.
        if (!type.equals("HANDLED"))
        {
            if (rlevel.equals("FATAL"))
            {
                if (evt.isContainKey("DmpData"))
                {
                    // unity method call
                    logncrashPlugin.call_unity_method();
                }
            }
        }

        // http 전송이 안될때, 로컬에 파일로 저장을 하기 위함
        if (nCode != HttpURLConnection.HTTP_OK)
        {
            // 파일로 저장
            try
            {
                // Runs for any status other than 200, including -1 and 0 for failures before a
                // status was read. It serialises the event again, now with its updated errorRate,
                // using the plugin's shared context, queue and host.
                FileHandler fh = new FileHandler(logncrashPlugin.context, logncrashPlugin.logQueue, logncrashPlugin.neloHandle.host);
                fh.fileWrite(evt.NeloEventToJSONString());
            }catch (Exception e)
            {
                Log.e(TAG, "File Write Failed");
            }
        }

        // Runs last, after the send and any file save, so the event is recorded before the process
        // is ended. System.exit(10) follows killProcess as a second way to end it.
        if (evt.nativeCrash)
        {
            Log.e(TAG, "[Native Crash Occur] android.os.Process.killProcess");

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    @Override
    public boolean isValid()
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
        {
            if (androidHttpClient != null)
                return true;
        }
        else if (httpsURLConnection != null)
            return true;

        return false;
    }

    /**
     * Releases the client that matches the API level and cancels the timer, which also drops any
     * pending closer task. The timer is set to null, so later close calls schedule nothing.
     */
    @Override
    public synchronized void dispose()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
            if (httpsURLConnection != null)
                httpsURLConnection.disconnect();
        }
        else if (androidHttpClient != null)
        {
            androidHttpClient.close();
            androidHttpClient = null;
        }

        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public synchronized boolean isOpen()
    {
        return isValid();
    }

    /**
     * Reschedules a dispose ten seconds ahead and cancels any earlier pending task, so repeated
     * calls push the deadline back. compareAndSet inside the task keeps dispose from running more
     * than once through this path. If scheduling throws, it disposes at once instead.
     */
    @Override
    public synchronized void close()
    {
        try
        {
            if (!closed.get())
            {
                if (timer != null)
                {
                    if (closer != null)
                    {
                        closer.cancel();
                        closer = null;
                    }
                    closer = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (closed.compareAndSet(false, true))
                                    dispose();
                            }
                            catch (Exception ex)
                            {

                            }
                        }
                    };
                    timer.schedule(closer, waitClosedTime);
                }
            }
        }
        catch (Exception ex)
        {
            dispose();
        }
    }
}
