/*
 * Turns a roster and per-student statuses into the plain-text attendance report. build sorts every
 * student into counts and name lists, then writes a fixed sequence of label lines through line.
 * countLine and lateCount format the lines that carry names, and the result is trimmed of its
 * trailing newline.
 */
package top.gartania.lishige.attendance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Builds the attendance report text from the roster and statuses. */
public final class ReportBuilder {
    private ReportBuilder(){}

    public static class Info {
        public String dateText="", place="", clazz="", course="", teacher="", counselor="";
    }

    public static String build(Info in, List<Student> roster, Map<String,Status> results, Map<String,String> leaveReasons){
        int total=roster.size();
        int present=0;
        ArrayList<String> leaves=new ArrayList<>(), lateArrivedNames=new ArrayList<>(), lateNotArrivedNames=new ArrayList<>(),
                absentNames=new ArrayList<>(), earlyNames=new ArrayList<>();
        for(Student s:roster){
            // Results are keyed by name, so a student missing from the map counts as present, and
            // two roster entries with the same name share one status.
            Status st=results.containsKey(s.name)?results.get(s.name):Status.PRESENT;
            switch(st){
                case PRESENT: present++; break;
                case OTHER: {
                    // A null or empty reason falls back to the default leave label inside the
                    // parentheses.
                    leaves.add(s.name+"（"+(leaveReasons.get(s.name)!=null&&!leaveReasons.get(s.name).isEmpty()?leaveReasons.get(s.name):"请假")+"）");
                    break;
                }
                case LATE_ABSENT: lateNotArrivedNames.add(s.name); break;
                // Late-arrived and early-leave students count toward present as well as going into
                // their own lists.
                case LATE_PRESENT: lateArrivedNames.add(s.name); present++; break;
                case ABSENT: absentNames.add(s.name); break;
                case EARLY_LEAVE: earlyNames.add(s.name); present++; break;
            }
        }
        StringBuilder b=new StringBuilder();
        line(b,"上课时间：", in.dateText);
        line(b,"上课地点：", in.place);
        line(b,"上课班级：", in.clazz);
        line(b,"所上课程：", in.course);
        line(b,"授课老师：", in.teacher);
        line(b,"应到人数：", total+"人");
        line(b,"实到人数：", present+"人");
        line(b,"请假人数：", countLine(leaves.size(), join(leaves)));
        line(b,"迟到人数：", lateCount(lateArrivedNames, lateNotArrivedNames));
        line(b,"旷课人数：", countLine(absentNames.size(), join(absentNames)));
        line(b,"早退人数：", countLine(earlyNames.size(), join(earlyNames)));
        line(b,"辅导员：", in.counselor);
        return b.toString().trim();
    }

    private static String countLine(int n, String names){
        if(n==0) return "0人";
        return n+"人 "+names;
    }

    /**
     * Reports both late groups under one total. For example, arrived [A,B] and not arrived [C]
     * give "3人 A B （已到） C（未到）".
     */
    private static String lateCount(List<String> arrived, List<String> notArrived){
        int total=arrived.size()+notArrived.size();
        if(total==0) return "0人";
        StringBuilder sb=new StringBuilder(total+"人 ");
        if(!arrived.isEmpty())sb.append(join(arrived)).append(" （已到）");
        if(!notArrived.isEmpty()){ if(!arrived.isEmpty())sb.append(' '); sb.append(join(notArrived)).append("（未到）"); }
        return sb.toString();
    }

    /**
     * A null value prints as an empty field, so the label line still appears.
     */
    private static void line(StringBuilder b,String label,String val){b.append(label).append(val==null?"":val).append('\n');}

    private static String join(List<String> l){StringBuilder b=new StringBuilder();for(int i=0;i<l.size();i++){if(i>0)b.append(' ');b.append(l.get(i));}return b.toString();}
}
