/*
 * Empty marker type; CallPresenter accepts it and casts it to the handler interfaces it needs.
 */
package io.agora.openlive.call;

public interface BaseInterface {
}
