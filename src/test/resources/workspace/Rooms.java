/*
 * Loop cases for the typestate and value checks. balanced and once report nothing; twice closes on
 * a second iteration; escape may or may not close before pass; skip closes after an iteration
 * already ended closed; counted's total of 10 breaks _ == 0.
 */
import ixsara.specification.*;

public class Rooms {
	static void balanced(int n) {
		Door d = new Door();
		while (n > 0) {
			d.close();
			d.reopen();
			n--;
		}
		d.pass();
	}

	static void twice(int n) {
		Door d = new Door();
		while (n > 0) {
			d.close();
			n--;
		}
	}

	static void escape(int n) {
		Door d = new Door();
		for (int i = 0; i < n; i++) {
			if (i == 3) {
				d.close();
				break;
			}
		}
		d.pass();
	}

	static void skip(int n) {
		Door d = new Door();
		do {
			n--;
			if (n == 2)
				continue;
			d.close();
			d.reopen();
			d.close();
		} while (n > 0);
	}

	static void counted() {
		int total = 0;
		for (int i = 0; i < 5; i++)
			total = total + i;
		@Refinement("_ == 0") int t = total;
	}

	static void once(int n) {
		Door d = new Door();
		while (n > 0) {
			d.close();
			return;
		}
		d.pass();
	}
}
