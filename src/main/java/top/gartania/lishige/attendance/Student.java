/*
 * Roster entry; a null dorm or tag is stored as an empty string.
 */
package top.gartania.lishige.attendance;

public class Student {
    public final String name, dorm, tag;
    public Student(String n, String d, String t){name=n; dorm=d==null?"":d; tag=t==null?"":t;}
}
