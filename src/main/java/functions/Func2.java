package functions;

public interface Func2 {
    Object invoke(Object p0, Object p1);
}
