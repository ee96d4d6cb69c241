/*
 * Lets form code switch a view's enabled state through one method, without knowing the view's
 * type.
 */
package abbi.io.abbisdk;

/**
 * A view that a form can enable or disable, e.g. a submit CTA that stays disabled until every
 * input of the form is valid.
 */
public interface Enableable {
    void setIsEnabled(boolean enabled);
}
