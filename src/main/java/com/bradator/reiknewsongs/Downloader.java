/*
 * Performs one GET, sorts the answer into success or one of three error codes, reports it to a
 * listener and returns whether it succeeded; read drains a stream into a UTF-8 string.
 */
package com.bradator.reiknewsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A blocking HTTP GET of a text answer; run it off the main thread.
 */
final class Downloader {
   interface DownloadListener {
      void onSuccess(DownloadResult result);

      /**
       * code -1: an error status, html is its body; -3: an html page where data was expected;
       * -2: the request failed, html is null.
       */
      void onError(String html, int code);
   }

   private Downloader() {
   }

   /**
    * Calls exactly one of the listener's methods and returns whether it was onSuccess.
    */
   static boolean download(String url, DownloadListener listener) {
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection)new URL(url).openConnection();
         int status = connection.getResponseCode();
         // Any status outside 200–299 is an error, e.g. 304 or 404 gives code -1; a null error
         // stream reaches the listener as "".
         if(status < 200 || status >= 300) {
            listener.onError(read(connection.getErrorStream()), -1);
            return false;
         }

         String text = read(connection.getInputStream());
         String type = connection.getContentType();
         // startsWith also matches "text/html; charset=utf-8"; the body has already been read, so
         // it goes to onError.
         if(type != null && type.startsWith("text/html")) {
            listener.onError(text, -3);
            return false;
         }

         listener.onSuccess(new DownloadResult(text));
         return true;
      } catch (IOException e) {
         // A failed connection and a read that breaks midway both end here, so a partial body is
         // never reported.
         listener.onError(null, -2);
         return false;
      } finally {
         if(connection != null) {
            connection.disconnect();
         }
      }
   }

   private static String read(InputStream in) throws IOException {
      if(in == null) {
         return "";
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         byte[] buffer = new byte[4096];
         for(int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
         }
      } finally {
         in.close();
      }

      // Decoded as UTF-8 whatever charset the header names.
      return out.toString("UTF-8");
   }
}
