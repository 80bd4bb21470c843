package functions;

public interface Func1 {
    Object invoke(Object arg);
}
