package unnamed;

public final class NestedException extends Exception {
public Throwable cause;

public NestedException(String message) {
super(message);
}
public NestedException(String message, Parser parser, Throwable tr) {
// Parts that are null are left out, e.g. message "x", position 12 and a cause give "x
// (position:12) caused by: ...".
super(((message == null ? "" : message+" ")
+(parser == null ? "" : "(position:"+parser.getPosition()+") ")
+(tr == null ? "" : "caused by: "+tr)));
cause = tr;
}
public final void printStackTrace() {
if (cause == null) {
super.printStackTrace();
return;
}
// Holding System.err keeps the header line and the cause's trace together.
synchronized (System.err) {
System.err.println(super.getMessage()+"; nested exception is:");
cause.printStackTrace();
}
}
}
