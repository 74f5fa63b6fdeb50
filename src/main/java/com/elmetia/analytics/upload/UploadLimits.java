/*
 * Default timing and size limits read by EventUploader.
 */
package com.elmetia.analytics.upload;

public class UploadLimits {
    long flushIntervalMs = 30 * 1000;
    long maxAgeMs = 120 * 1000;
    int maxCount = 80;
    int maxBatchSize = 200;
    int trimCount = 50;
}
