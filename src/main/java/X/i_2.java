package X;

/** An event to send. Nothing in the scheduling package reads its contents. */
public class i_2 {}
