package com.google.firebase.crashlytics.internal.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

/**
 * In-memory report attachment. The bytes may be null or empty, and then no stream or file is
 * produced.
 */
class ReportFile implements NativeSessionFile {

  @NonNull private final String fileName;
  @NonNull private final String reportsEndpointFilename;

  @Nullable private final byte[] bytes;

  /**
   * @param fileName the file's name
   * @param reportsEndpointFilename the file name the reports endpoint gets for this file
   * @param bytes the file's contents
   */
  ReportFile(@NonNull String fileName, @NonNull String reportsEndpointFilename, @Nullable byte[] bytes) {

    this.fileName = fileName;
    this.reportsEndpointFilename = reportsEndpointFilename;
    this.bytes = bytes;
  }

  @Nullable
  private byte[] compressBytes()
  {
    // Null or zero-length content gives null instead of an empty gzip stream.
    if (isEmpty()) return null;

    try (final ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      try (final GZIPOutputStream gzipOut = new GZIPOutputStream(bos)) {
        gzipOut.write(bytes);
        // The gzip stream is finished and closed before toByteArray, so the array ends with the
        // complete gzip trailer.
        gzipOut.finish();
      }

      return bos.toByteArray();

    } catch (IOException unused) {

    }

    return null;
  }

  private boolean isEmpty() {
    return bytes == null || bytes.length == 0;
  }

  /**
   * @return a stream over the file's bytes, or null when there are none
   */
  @Nullable
  @Override
  public InputStream getStream() {
    // Each call returns a new stream over the same array, starting at offset 0.
    return isEmpty() ? null : new ByteArrayInputStream(bytes);
  }

  /**
   * @return the file name the reports endpoint gets
   */
  @NonNull
  @Override
  public String getReportsEndpointFilename() {
    return reportsEndpointFilename;
  }

  /**
   * Builds a report file from the gzip-compressed bytes.
   *
   * @return the file, or null when there are no bytes or compression fails
   */
  @Nullable
  @Override
  public CrashlyticsReport.FilesPayload.File asFilePayload() {
    // Content is compressed again on every call, and the result is not cached.
    byte[] zippedBytes = compressBytes();
    return zippedBytes == null ? null : CrashlyticsReport.FilesPayload.File.builder()
        .setContents(zippedBytes)
        .setFilename(this.fileName)
        .build();
  }
}
