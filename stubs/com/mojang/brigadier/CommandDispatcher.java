// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: a small working command tree and parser.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Parses the input word by word (literals win over arguments) and runs the command it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> end = parse(root, reader, source, arguments);
        Command<S> command = end.getCommand();
        return command.run(new CommandContext<>(source, input, arguments, command));
    }

    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        String input = reader.getString();
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw new CommandSyntaxException(CommandSyntaxException.UNKNOWN_COMMAND, input, reader.getCursor());
            return node;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandNode<S> literal = node.getChild(reader.readWord());
        if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
            return parse(literal, reader, source, arguments);
        }
        CommandSyntaxException error = null;
        // Brigadier tries every usable argument child, keeps each parse and picks the best one.
        // This stub instead returns the first child that parses to the end and reports only the
        // first failure.
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> attempt = new LinkedHashMap<>(arguments);
            try {
                attempt.put(argument.getName(), argument.getType().parse(reader));
                CommandNode<S> end = parse(argument, reader, source, attempt);
                arguments.putAll(attempt);
                return end;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        if (error != null) throw error;
        throw new CommandSyntaxException(node == root ? CommandSyntaxException.UNKNOWN_COMMAND : CommandSyntaxException.UNKNOWN_ARGUMENT, input, start);
    }
}
