// Stand-in for the data-store library's obfuscated type d_2: the value handed to e_2.a. This
// project reads no member of it.
package U0

class d_2
