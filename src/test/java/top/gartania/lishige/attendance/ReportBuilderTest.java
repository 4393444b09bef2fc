/*
 * Checks the exact text ReportBuilder.build writes for a six-student roster with mixed statuses
 * and some empty fields.
 */
package top.gartania.lishige.attendance;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReportBuilderTest {

    @Test
    public void countsEachStatusAndWritesEveryLine() {
        ReportBuilder.Info in = new ReportBuilder.Info();
        in.course = "高等数学";
        in.counselor = null;
        Map<String, Status> r = new HashMap<>();
        r.put("B", Status.LATE_PRESENT);
        r.put("C", Status.LATE_ABSENT);
        r.put("D", Status.OTHER);
        r.put("E", Status.OTHER);
        r.put("F", Status.EARLY_LEAVE);
        Map<String, String> why = new HashMap<>();
        why.put("D", "病假");
        why.put("E", "");
        String[] names = {"A", "B", "C", "D", "E", "F"};
        Student[] roster = new Student[names.length];
        for (int i = 0; i < names.length; i++) roster[i] = new Student(names[i], null, null);
        // A has no entry and counts as present, along with B (late, arrived) and F (left early),
        // for 3 present. E's empty reason is printed as 请假. B and C both count as late, and a null
        // counselor gives an empty 辅导员 line.
        assertEquals("上课时间：\n上课地点：\n上课班级：\n所上课程：高等数学\n授课老师：\n应到人数：6人\n实到人数：3人\n"
                + "请假人数：2人 D（病假） E（请假）\n迟到人数：2人 B （已到） C（未到）\n旷课人数：0人\n早退人数：1人 F\n辅导员：",
                ReportBuilder.build(in, Arrays.asList(roster), r, why));
    }
}
