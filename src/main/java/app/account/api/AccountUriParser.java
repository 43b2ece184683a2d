/*
 * Marks an account parser as the URI-parsing kind; it adds no methods of its own.
 */
package app.account.api;

import app.account.AccountParser;

public interface AccountUriParser extends AccountParser {
}
