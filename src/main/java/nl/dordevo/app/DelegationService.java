/*
 * Service entry point that takes all its behavior from BaseDelegationService and adds nothing in
 * onCreate.
 */
package nl.dordevo.app;

import app.delegation.BaseDelegationService;

public class DelegationService extends BaseDelegationService {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
