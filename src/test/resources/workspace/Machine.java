/*
 * Two independent state sets, mode and power. run needs idle and on, so wrong fails at run, while
 * fine switches the machine on first. odd compares mode with on, a state of the power set, and is
 * reported.
 */
import ixsara.specification.*;

@StateSet(name = "mode", value = {"idle", "busy"})
@StateSet(name = "power", value = {"on", "off"})
public class Machine {
	@StateRefinement(to = "idle(this) && off(this)")
	public Machine() {}

	@StateRefinement(from = "off(this)", to = "on(this)")
	public void switchOn() {}

	@StateRefinement(from = "mode(this) == idle && power(this) == on", to = "mode(this) == busy")
	public void run() {}

	@StateRefinement(from = "mode(this) == on")
	public void odd() {}

	static void wrong() {
		Machine m = new Machine();
		m.run();
	}

	static void fine() {
		Machine m = new Machine();
		m.switchOn();
		m.run();
	}
}
