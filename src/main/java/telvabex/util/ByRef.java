package telvabex.util;

/** A mutable holder, so a method can hand a value back through a parameter. */
public class ByRef<T>
{
	public T value;

	public ByRef()
	{
	}

	public ByRef(T value)
	{
		this.value = value;
	}
}
