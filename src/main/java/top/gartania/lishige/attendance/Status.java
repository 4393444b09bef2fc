/*
 * Attendance states, each with a display label plus ARGB text and background colors.
 */
package top.gartania.lishige.attendance;

public enum Status {
    PRESENT("已到", 0xff12b76a, 0xffe7f8f0),
    LATE_ABSENT("迟到未到", 0xffb54708, 0xfffff4e5),
    LATE_PRESENT("迟到已到", 0xffb54708, 0xfffff8ec),
    EARLY_LEAVE("早退", 0xff1e6fff, 0xffeaf1ff),
    ABSENT("旷课", 0xffb42318, 0xfffff0ef),
    OTHER("其他", 0xff5b3fd8, 0xfff3efff);
    public final String label; public final int color; public final int bg;
    Status(String l,int c,int g){label=l;color=c;bg=g;}
    /**
     * Null or unknown names make valueOf throw; the catch turns both into PRESENT.
     */
    public static Status of(String s){try{return valueOf(s);}catch(Exception e){return PRESENT;}}
}
