/*
 * Stand-in for the outside report engine (com.ec.report.core): a formula evaluator bound to one
 * set of figures (for example one organ and one report date). Only the members this program calls.
 */
package com.ec.report.core.engine;

public interface Hook<R, P> {

    /**
     * Evaluates the given formula against the figures this hook is bound to.
     */
    R process(P formula);
}
