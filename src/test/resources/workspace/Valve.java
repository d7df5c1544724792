/*
 * The constructor starts full when wide, else shut; crack moves shut to half, open moves half to
 * full, and drain needs full.
 */
import ixsara.specification.*;

@StateSet({"shut", "half", "full"})
public class Valve {
	@StateRefinement(to = "(wide && full(this)) || (!wide && shut(this))")
	public Valve(boolean wide) {}

	@StateRefinement(from = "shut(this)", to = "half(this)")
	public void crack() {}

	@StateRefinement(from = "half(this)", to = "full(this)")
	public void open() {}

	@StateRefinement(from = "full(this)")
	public void drain() {}

	static void decided(boolean w) {
		Valve v = new Valve(w);
		// Fails when w is false, since the valve then starts shut.
		v.drain();
	}
}
