/*
 * Workers start idle; take, allowed only when idle, turns busy when urgent and stays idle
 * otherwise; finish needs busy and returns to idle.
 */
import ixsara.specification.*;

@StateSet(name = "mode", value = {"idle", "busy"})
public class Worker {
	@StateRefinement(to = "idle(this)")
	public Worker() {}

	@StateRefinement(from = "idle(this)", to = "(urgent && busy(this)) || (!urgent && idle(this))")
	public void take(boolean urgent) {}

	@StateRefinement(from = "busy(this)", to = "idle(this)")
	public void finish() {}

	@Refinement("_ == busy(this)")
	public native boolean isBusy();

	static void use(boolean flag) {
		Worker w = new Worker();
		w.take(flag);
		// Fails when flag is false, since w is still idle.
		w.finish();
	}
}
