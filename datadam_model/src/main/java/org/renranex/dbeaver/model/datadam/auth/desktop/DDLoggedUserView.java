package org.renranex.dbeaver.model.datadam.auth.desktop;

import java.util.UUID;

import org.renranex.code.Nullable;

/**
 * The signed-in user as the service describes it; every part is null while it is unknown.
 */
public record DDLoggedUserView(@Nullable String userName, @Nullable UUID accountId, @Nullable String accountName) {

    static final DDLoggedUserView UNKNOWN = new DDLoggedUserView(null, null, null);
}
