void main() { angelica_FragColor = undefined_value; }
