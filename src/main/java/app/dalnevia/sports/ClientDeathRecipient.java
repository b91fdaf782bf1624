/*
 * Reacts to the death of a linked client binder by clearing the service's client and dropping its
 * stage.
 */
package app.dalnevia.sports;

import android.os.IBinder;

public final class ClientDeathRecipient implements IBinder.DeathRecipient {
		public final StageService service;
		public final IBinder binder;

		public ClientDeathRecipient(StageService service, IBinder binder) {
			this.service = service;
			this.binder = binder;
		}

		@Override
		public final void binderDied() {
			StageService service = this.service;
			IBinder binder = this.binder;
			int count = StageService.alive;
			synchronized (service) {
				// A later hello may have replaced the client, so only a binder that is still
				// current is cleared.
				if (service.client == binder) {
					service.client = null;
					service.dropNow();
				}
			}
		}
	}
