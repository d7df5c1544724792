/*
 * Two-state door whose annotated members make up the typestate cases of the verifier tests. fine
 * follows a legal call order, wrong calls pass after close, and given calls pass on a parameter of
 * unknown state. The constructor with a from state, jam's contradictory target and slam's second
 * close are each reported.
 */
import ixsara.specification.*;

@StateSet({"open", "closed"})
public class Door {
	@StateRefinement(to = "open(this)")
	public Door() {}

	@StateRefinement(from = "open(this)", to = "closed(this)")
	public Door(int code) {}

	@StateRefinement(from = "open(this)", to = "closed(this)")
	public void close() {}

	@StateRefinement(from = "closed(this)", to = "open(this)")
	public void reopen() {}

	@StateRefinement(from = "open(this)")
	public void pass() {}

	@StateRefinement(to = "open(this) && closed(this)")
	public void jam() {}

	@StateRefinement(from = "open(this)", to = "closed(this)")
	public void slam() {
		close();
		close();
	}

	static void fine() {
		Door d = new Door();
		d.pass();
		d.close();
		d.reopen();
		d.pass();
	}

	static void wrong() {
		Door d = new Door();
		d.close();
		d.pass();
	}

	static void given(Door d) { d.pass(); }
}
