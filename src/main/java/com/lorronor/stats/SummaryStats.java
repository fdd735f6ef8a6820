package com.lorronor.stats;

// the summary statistics of one label, a row of the report
final class SummaryStats {

    // the label of the requests, or TOTAL
    String label;
    // the number of timed samples
    long samples;
    // the response times in milliseconds
    int average;
    long median;
    long percentile90;
    long percentile95;
    long percentile99;
    long min;
    long max;
    // the share of error responses in percent
    float errorPercent;
    // requests per second
    float throughput;
    float receivedBytesPerSec;
    // the number of verification mismatches
    int failureCount;
}
