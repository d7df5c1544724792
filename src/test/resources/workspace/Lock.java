import ixsara.specification.*;

@StateSet({"locked", "broken"})
public class Lock {
	@StateRefinement(to = "locked(this)")
	public Lock() {}

	@StateRefinement(from = "locked(this)", to = "broken(this)")
	public void smash() {}

	@StateRefinement(from = "locked(this)")
	public void unlock() {}

	static void use() {
		Lock l = new Lock();
		l.smash();
		l.unlock();
	}
}
