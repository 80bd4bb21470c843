package functions;

public interface Func2 {
    Object invoke(Object arg1, Object arg2);
}
