/*
 * Read side of an HTTP response that adds a non-null body, headers and status to the base message
 * type.
 */
package app.http;

import app.httpcore.Headers;
import app.httpcore.HttpBody;
import app.httpcore.HttpStatus;

import org.jetbrains.annotations.NotNull;

public interface HttpResponse extends app.message.HttpMessage {
    @NotNull
    HttpBody getBody();

    @NotNull
    Headers getHeaders();

    @NotNull
    HttpStatus getStatus();
}
