/*
 * Immutable holder of a downloaded answer's body, decoded as UTF-8.
 */
package com.bradator.reiknewsongs;

/**
 * The text of a successful answer.
 */
final class DownloadResult {
   final String text;

   DownloadResult(String text) {
      this.text = text;
   }
}
