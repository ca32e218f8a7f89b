/**
 * await blocks up to timeout unless signal already set the flag, then clears it; signal sets the
 * flag and wakes all waiters.
 */
public final class WaitSignal {

	private boolean signaled;

	public WaitSignal() {

		this.signaled = false;
		
	}

	public synchronized final void await(long timeout) {

		if (!signaled) {

			try {

				wait(timeout);

			} catch (Exception ex) {
				
			}

		}

		signaled = false;

	}

	public synchronized final void signal() {

		signaled = true;

		try {

			notifyAll();
			
		} catch (Exception ex) {

		}
		
	}
	
}
