/*
 * Blocking HTTP helpers that return a response body as text, or null if any step fails. getData
 * issues a plain GET, while getDataPost form-encodes a map and posts it. Both read the body line
 * by line and close the reader in a finally block, so callers must run them off the UI thread, as
 * the AsyncTasks in GoogleActivity do.
 */
package com.ralvitec.android.playparkid;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpManager
{
 
    // Given a URL, establishes an HttpUrlConnection and retrieves
    // the web page content as a InputStream, which it returns as
    // a string.
    public static String getData(String myurl)
    {
        // Declared outside the try so the finally block can close it whatever path is taken.
        BufferedReader reader = null;
        try {
            URL url = new URL(myurl);

            // Creating an http connection to communcate with url
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // Reading data from url
            StringBuilder sb = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line endings, so each line gets "\n" back; a two-line body
                // "a\r\nb" comes back as "a\nb\n".
                sb.append(line + "\n");
            }

            return sb.toString();



        } catch (Exception e) {

            Log.d("TriGun", e.toString());
            // Any failure, including a bad URL, a connection error or an error status whose input
            // stream throws, returns null instead of throwing.
            return null;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    // Posts the map as form data to the given URL and returns
    // the response body as a string.
    public static String getDataPost(String urlString, HashMap params)
    {
        Log.d("TriGun", "getDataPost Start");

        BufferedReader reader = null;
        try
        {

            URL url = new URL(urlString);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();


            Log.d("TriGun", "Setting Post Start");

            // Set up the data to be posted
            StringBuilder postData = new StringBuilder();
            // The raw map is cast to String entries; iteration follows HashMap order, so parameter
            // order in the body can vary. For {"name": "A B"} the body is "name=A+B".
            for (Map.Entry<String, String> param : (Set<Map.Entry<String, String>>) params.entrySet()) {
                if (postData.length() != 0) postData.append('&');

                Log.d("POST_SEND_PACK", param.getKey());

                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                // String.valueOf turns a null value into the text "null" instead of failing.
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            byte[] postDataBytes = postData.toString().getBytes("UTF-8");

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            conn.setUseCaches(false);
            // setDoOutput must be set before getOutputStream, or the write cannot proceed.
            conn.setDoOutput(true);

            Log.d("TriGun", "Send Post");
            conn.getOutputStream().write(postDataBytes);

            Log.d("TriGun", "Setting Post End");


            StringBuilder sb = new StringBuilder();
            // Opening the input stream sends the request and waits for the response.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            Log.d("POST_SEND_END", sb.toString());

            return sb.toString();


        }
        catch (Exception ex)
        {

            Log.d("TriGun", ex.toString());

            // Returns null on any failure so the caller can fall back to its error path.
            return null;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
