/*
 * Declares an empty public class in the task package, with no members.
 */
package com.zaldatia.task;

public class CheckUserVerificationStatusTaskd {
}
