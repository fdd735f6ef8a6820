package com.lorronor.stats;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

final class RequestTask implements Runnable {

  private StatsReporter     reporter;
  private CountDownLatch    latch;
  private AtomicInteger     counter;

  RequestTask(StatsReporter reporter, CountDownLatch latch, AtomicInteger counter) {
    this.reporter = reporter;
    this.latch = latch;
    this.counter = counter;
  }

  @Override
  public final void run() {
    try {
      // A non-null body selects POST; otherwise a GET is sent, still passing the null body.
      if (null != reporter.postBody) {
        reporter.collector.sendRequest(HttpMethod.POST, reporter.url, reporter.url,
            reporter.postBody, reporter.requestHeaders);
      } else {
        reporter.collector.sendRequest(HttpMethod.GET, reporter.url, reporter.url,
            reporter.postBody, reporter.requestHeaders);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Counted down in finally, so a request that throws does not leave execute waiting.
      latch.countDown();
      // Progress output: a dot every 10 requests, a line break every 1000
      int count = counter.addAndGet(1);
      // Counted in finally, so requests that throw also advance progress; the 20th request prints
      // the second dot.
      if (count % 10 == 0)
        System.out.print(".");
      if (count % 1000 == 0)
        System.out.println();
    }
  }
}
