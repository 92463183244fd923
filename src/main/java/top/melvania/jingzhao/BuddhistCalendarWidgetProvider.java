/*
 * The 佛历 twin of CalendarWidgetProvider: the same layout, data and flow, read from the day's
 * "buddhist" block. Its year label reads " · 佛历…年", its chips are the buddhist festivals, its
 * update signatures start with "buddhist|", and a tap opens the same calendar tab.
 */
package top.melvania.jingzhao;

public final class BuddhistCalendarWidgetProvider extends CalendarWidgetProvider {
    @Override
    String block() {
        return "buddhist";
    }
}
