/*
 * Uses Vector and its subclass Stack under Vector's external refinements; get(1) after one add and
 * get(0) on an empty Stack are reported.
 */
import java.util.Stack;
import java.util.Vector;

public class Shelf {
	static void vector() {
		Vector<String> v = new Vector<>();
		v.add("a");
		v.get(0);
		v.get(1);
	}

	static void stack() {
		Stack<String> s = new Stack<>();
		s.get(0);
		s.add("b");
		s.get(0);
	}
}
