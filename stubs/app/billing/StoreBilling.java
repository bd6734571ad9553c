// Stand-in for the store billing service behind PointBill.
// Answers unpaid; only a test's own setPaidForTest(true) makes purchases come back paid.
package billing;

import android.app.Activity;
import android.content.Context;

import java.security.SecureRandom;
import java.util.UUID;

public final class StoreBilling {

	private static StoreBilling instance;
	private static volatile boolean paidForTest = false;
	private static final SecureRandom random = new SecureRandom();

	private StoreBilling() {
	}

	public static synchronized StoreBilling getInstance(Context context) {
		if (instance == null) {
			instance = new StoreBilling();
		}
		return instance;
	}

	// The stand-in store can always be asked.
	public boolean isAvailable() {
		return true;
	}

	// Synchronous; never null. Unpaid (empty order id and token) unless a test set it paid.
	public Purchase purchase(Activity activity, String productId) {
		if (!paidForTest) {
			return new Purchase(false, productId, "", "");
		}
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			digits.append(random.nextInt(10));
		}
		return new Purchase(true, productId, "GPA." + digits, UUID.randomUUID().toString());
	}

	// Only a test calls this; the default is unpaid.
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}

	public static final class Purchase {
		public final boolean paid;
		public final String productId;
		public final String orderId;
		public final String token;

		private Purchase(boolean paid, String productId, String orderId, String token) {
			this.paid = paid;
			this.productId = productId;
			this.orderId = orderId;
			this.token = token;
		}
	}
}
