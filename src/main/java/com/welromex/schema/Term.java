package com.welromex.schema;

/**
 * The term of a particle, and the label of an automaton edge: an element declaration,
 * a wildcard or a model group.
 */

public interface Term {
}
