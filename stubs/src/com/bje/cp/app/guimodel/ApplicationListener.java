/*
 * Stand-in for the platform's application model: told of applications created and deleted.
 */
package com.bje.cp.app.guimodel;

import com.bje.cp.app.appmodel.ApplicationService;

public interface ApplicationListener {
    void applicationCreated(ApplicationService appService);

    void applicationDeleting(ApplicationService appService);
}
