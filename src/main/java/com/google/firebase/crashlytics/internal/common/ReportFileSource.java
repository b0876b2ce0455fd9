package com.google.firebase.crashlytics.internal.common;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.InputStream;

/**
 * A file attached to a crash report: its bytes as a stream, the field it is reported under and
 * the file payload.
 */
interface ReportFileSource {
  InputStream openStream();

  String getFieldName();

  CrashlyticsReport.FilesPayload.File toFile();
}
