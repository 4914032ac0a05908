/*
 * Doubles the delay on each runDelayed call: the counter starts at zero, so delays become 2, 4, 8
 * times the given interval.
 */
package com.zaltafen.pmx_client.utils;

public class ExponentialRunnable extends RecursiveRunnable
{
  private int mExponent;

  public ExponentialRunnable(Runnable runnableToRepeat, int startInterval)
  {
    super(runnableToRepeat, startInterval);
  }

  @Override
  protected void runDelayed(int interval)
  {
    mExponent++;
    super.runDelayed((int) Math.pow(2, mExponent) * interval);
  }
}
