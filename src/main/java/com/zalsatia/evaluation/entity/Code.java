/*
 * Empty class: it declares no fields, constructors or methods.
 */
package com.zalsatia.evaluation.entity;

public class Code {
}
