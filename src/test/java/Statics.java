import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The static fields of the given classes, and the first level of their arrays, saved so a test
 * that changes the game's shared state can put it back for the tests after it.
 */
final class Statics {
	private final List<Object[]> saved = new ArrayList<Object[]>();

	Statics(Class<?>... classes) throws IllegalAccessException {
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					Object value = f.get(null);
					Object copy = null;
					if (value != null && value.getClass().isArray()) {
						copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
						System.arraycopy(value, 0, copy, 0, Array.getLength(value));
					}
					saved.add(new Object[] {f, value, copy});
				}
			}
		}
	}

	void restore() throws IllegalAccessException {
		for (Object[] s : saved) {
			Field f = (Field) s[0];
			if (s[2] != null) {
				System.arraycopy(s[2], 0, s[1], 0, Array.getLength(s[2]));
			}
			if (!Modifier.isFinal(f.getModifiers())) {
				f.set(null, s[1]);
			}
		}
	}
}
