package app.core;

final class DateRefreshTask
  implements Runnable
{
  private DateHeader owner;

  DateRefreshTask(DateHeader paramDateHeader)
  {
    this.owner = paramDateHeader;
  }

  @Override
  public final void run()
  {
    // Recomputes timeText before today, because today is derived from it.
    DateHeader localDateHeader = this.owner;
    localDateHeader.timeText = CalendarUtils.getTimeZoneId(this.owner.context, localDateHeader.refresher);
    localDateHeader.today = DualCalendarDate.millisToDayInZone(System.currentTimeMillis(), localDateHeader.timeText);
  }
}
