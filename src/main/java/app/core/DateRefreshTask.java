/*
 * When run, recomputes its DateHeader's time zone id and today's day number, passing the header's
 * refresher to getTimeZoneId again.
 */
package app.core;

final class DateRefreshTask
  implements Runnable
{
  private DateHeader owner;

  DateRefreshTask(DateHeader header)
  {
    this.owner = header;
  }

  @Override
  public final void run()
  {
    DateHeader header = this.owner;
    header.timeText = CalendarUtils.getTimeZoneId(this.owner.context, header.refresher);
    header.today = DualCalendarDate.millisToDayInZone(System.currentTimeMillis(), header.timeText);
  }
}
