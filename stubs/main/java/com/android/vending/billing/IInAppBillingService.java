// Stand-in for the Play Store's in-app billing service interface (AIDL): no service, asInterface gives null.
package com.android.vending.billing;

public interface IInAppBillingService extends android.os.IInterface {
	abstract class Stub extends android.os.Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(android.os.IBinder b) {
			return null;
		}
	}
}
