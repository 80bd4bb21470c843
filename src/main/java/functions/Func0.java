package functions;

public interface Func0 {
    Object invoke();
}
